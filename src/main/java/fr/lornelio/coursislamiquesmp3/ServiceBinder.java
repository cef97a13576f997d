package fr.lornelio.coursislamiquesmp3;

import android.app.Service;
import android.os.Binder;

/**
 * Local binder handed out by the app's services; clients cast it back and take the service.
 */
public class ServiceBinder extends Binder
{
	private final Service service;

	public ServiceBinder(Service service)
	{
		this.service=service;
	}

	public Service getService()
	{
		return service;
	}
}
