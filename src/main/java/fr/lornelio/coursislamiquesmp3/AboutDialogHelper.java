package fr.lornelio.coursislamiquesmp3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

// AboutDialogHelper: Creates and configures the About dialog with app info and branding
final class AboutDialogHelper {
    static AlertDialog createAboutDialog(Context context) {
        // The app name is inserted into the title format resource, so the title follows both the
        // format and the app_name string.
        String title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));
        // The same themed wrapper is used to inflate the content and to build the dialog, so both
        // take the AboutDialog style.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.AboutDialog);
        // A null root means the inflated view has no parent yet; setView attaches it to the dialog
        // further down.
        View contentView = View.inflate(wrapper, R.layout.about_dialog, null);

        // App Version
        TextView versionView = (TextView) contentView.findViewById(R.id.app_version);
        if (versionView != null) {
            String version = getAppVersion(context);
            // The version goes through a format resource and then through HTML parsing, so any
            // markup in that resource shows as styling and not as literal tags.
            versionView.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, version)));
        }

        // Developer
        TextView developerView = (TextView) contentView.findViewById(R.id.app_developer);
        if (developerView != null) {
            // The name is passed in bold tags, and fromHtml turns them into bold text; the view is
            // then made visible whatever its state in the layout.
            developerView.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b>Example Dev</b>")));
            developerView.setVisibility(View.VISIBLE);
        }

        // Build Version
        TextView buildView = (TextView) contentView.findViewById(R.id.build_version);
        if (buildView != null) {
            buildView.setText(context.getString(R.string.about_dialog_build_version, "4.5.1/329"));
        }

        // Copyright
        TextView copyrightView = (TextView) contentView.findViewById(R.id.copyright);
        if (copyrightView != null) {
            copyrightView.setText(context.getString(R.string.about_dialog_copyright, "2015"));
        }

        // Separator shown, branding elements hidden
        View separatorView = contentView.findViewById(R.id.about_separator);
        if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
        
        View andromoView = contentView.findViewById(R.id.about_andromo);
        if (andromoView != null) andromoView.setVisibility(View.GONE);

        View andromoLogoView = contentView.findViewById(R.id.andromo_logo);
        if (andromoLogoView != null) andromoLogoView.setVisibility(View.GONE);

        View andromoBannerView = contentView.findViewById(R.id.andromo_banner);
        if (andromoBannerView != null) andromoBannerView.setVisibility(View.GONE);

        TextView customTextView = (TextView) contentView.findViewById(R.id.custom_text);
        if (customTextView != null) {
            customTextView.setVisibility(View.GONE);
        }

        AnalyticsSetup.isEnabled();
        View analyticsView = contentView.findViewById(R.id.analytics_notice);
        if (analyticsView != null) {
            analyticsView.setVisibility(View.GONE);
        }

        // The OK button has a null listener, so tapping it only dismisses the dialog.
        return new AlertDialog.Builder(wrapper)
                .setTitle(title)
                .setView(contentView)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon)
                .create();
    }

    /**
     * Reads versionName from the app's own package info; if the package is not found the exception
     * is swallowed and the empty initial value is returned, so the version line shows no number.
     */
    private static String getAppVersion(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        return version;
    }
}
