/*
 * Stored and parceled as a Note with a title, a background color and a note count added; the child
 * list given to setNotes lives only in memory, while noteCount can also be set from outside.
 */
package app.notes2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Folder extends Note {

    public String title;
    public int bgColor;
    public int noteCount;
    private List<Note> notes;


    public Folder(String title, int bgColor) {
        this.title = title;
        this.bgColor = bgColor;
        this.noteCount = 0;
    }

    public void setNotes(List<Note> notes) {
        this.notes = notes;
        noteCount = notes.size();
    }

    /**
     * Never returns null: with no list set it hands back a new empty list that is not kept, so
     * adding to it changes nothing.
     */
    public List<Note> getNotes() {
        return notes == null ? new ArrayList<>() : notes;
    }

    public Folder(String title, int bgColor, Folder folder) {
        super(folder);
        this.title = title;
        this.bgColor = bgColor;
        this.noteCount = 0;
    }


    /**
     * Reads the base Note fields first, then these three in the order writeToParcel writes them;
     * the child list is not parceled.
     */
    public Folder(Parcel in) {
        super(in);

        title = in.readString();
        bgColor = in.readInt();
        noteCount = in.readInt();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeInt(bgColor);
        dest.writeInt(noteCount);
    }

    public static final Parcelable.Creator<Folder> CREATOR = new Parcelable.Creator<Folder>() {
        @Override
        public Folder createFromParcel(Parcel in) {
            return new Folder(in);
        }

        @Override
        public Folder[] newArray(int size) {
            return new Folder[size];
        }
    };

}
