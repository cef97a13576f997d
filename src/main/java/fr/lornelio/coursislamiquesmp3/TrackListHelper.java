package fr.lornelio.coursislamiquesmp3;

/**
 * The type of Audio63575's trackListHelper field, which nothing reads or sets; it has no members.
 */
final class TrackListHelper
{
}
