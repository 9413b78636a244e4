/*
 * Callback for a long click on a location picture, given its id.
 */
package abs.ra.activity.locationpicture;

public interface LocationPictureAction {
    void onLongClick(long delPntPicId);
}
