/*
 * Common record for text notes and folders, keyed by creationDate, which also serves as a folder's
 * id: a child's folderId equals its parent's creationDate, and -1 means top level. The folder
 * reference forms a parent chain that hasPasswordInFolders walks, but only folderId is parceled.
 */
package app.notes2;

import android.os.Parcel;
import android.os.Parcelable;

public class Note implements Parcelable {

    public long order;

    public long lastModified;
    public long creationDate;
    public int widgetId;
    public long folderId;
    public long dateDeleted;

    public String password;

    public Folder folder;


    public Note() {

        reset();
    }

    public Note(Folder folder) {
        reset();
        this.folder = folder;
        this.folderId = folder == null ? -1 : folder.creationDate;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; folder stays null, so parent
     * links must be rebuilt from folderId.
     */
    public Note(Parcel in) {
        order = in.readLong();
        creationDate = in.readLong();
        widgetId = in.readInt();
        password = in.readString();
        lastModified = in.readLong();
        folderId = in.readLong();
        dateDeleted = in.readLong();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(order);
        dest.writeLong(creationDate);
        dest.writeInt(widgetId);
        dest.writeString(password);
        dest.writeLong(lastModified);
        dest.writeLong(folderId);
        dest.writeLong(dateDeleted);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Note> CREATOR = new Creator<Note>() {
        @Override
        public Note createFromParcel(Parcel in) {
            return new Note(in);
        }

        @Override
        public Note[] newArray(int size) {
            return new Note[size];
        }
    };

    /**
     * A null password and an empty one both count as none.
     */
    public boolean hasPassword() {
        if (password != null) {

            return !password.equals("");
        }
        return false;
    }

    /**
     * Checks only ancestors, not this note, recursing up one parent at a time until a locked
     * folder or the top is reached.
     */
    public boolean hasPasswordInFolders() {
        if (folder == null)
            return false;
        if (folder.hasPassword())
            return true;
        return folder.hasPasswordInFolders();
    }

    public void reset() {
        // One timestamp feeds order, creationDate and lastModified, so a fresh note sorts by its
        // creation time.
        long timestamp=System.currentTimeMillis();
        order =timestamp;
        creationDate = timestamp;
        widgetId = 0;
        password = null;
        lastModified =timestamp;
        dateDeleted = 0;
        folder = null;
        folderId = -1;
    }

    public void setFolder(Folder folderInstance) {
        this.folder = folderInstance;
        this.folderId = folderInstance == null ? -1 : folderInstance.creationDate;
    }
}
