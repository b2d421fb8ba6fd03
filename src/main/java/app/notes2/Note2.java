/*
 * Holds one sticky note's content and look on top of what Note holds: text, preview and image
 * bytes, background and holder indexes, angle, text and pen settings, alpha and a reminder time. A
 * blank note is built from the defaults saved in the "activity_pref" preferences. A fully
 * specified note is built from explicit values. A copy is rebuilt from a Parcel, which must read
 * fields in exactly the order writeToParcel writes them, after Note's own part. getBgName and
 * getHolderName turn the indexes into resource names, which getHolderResId resolves.
 */
package app.notes2;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;

import java.util.Date;

public class Note2 extends Note {

    /**
     * Lets Parcel and Intent extras rebuild a Note2; createFromParcel hands the whole stream to
     * the Parcel constructor below.
     */
    public static final Parcelable.Creator<Note2> CREATOR = new Parcelable.Creator<Note2>() {
        public Note2 createFromParcel(Parcel in) {
            return new Note2(in);
        }

        public Note2[] newArray(int size) {
            return new Note2[size];
        }
    };
    public String text;
    public byte[] previewBytes;
    public byte[] imageBytes;
    public int bgIndex;
    public int holderIndex;
    public int angle;
    public int textSize;
    public int textColor;
    public int penColor;
    public int penSize;
    public int textAlign;
    public int tool;
    public int textFont;
    public int alpha;
    public long reminderTime;

    /**
     * Builds a note from explicit values; widgetId goes to the field inherited from Note, and no
     * other inherited field is set here.
     */
    public Note2(String text, byte[] previewBytes, byte[] imageBytes, int bgIndex, int holderIndex,
                 int angle, int widgetId, int textSize, int textColor, int penColor, int penSize, int textAlign, int tool,
                 int textFont, int alpha, long reminderTime) {
        this.text = text;
        this.previewBytes = previewBytes;
        this.imageBytes = imageBytes;
        this.bgIndex = bgIndex;
        this.holderIndex = holderIndex;
        this.angle = angle;
        this.widgetId = widgetId;
        this.textSize = textSize;
        this.textColor = textColor;
        this.penColor = penColor;
        this.penSize = penSize;
        this.textAlign = textAlign;
        this.tool = tool;
        this.textFont = textFont;
        this.alpha = alpha;
        this.reminderTime = reminderTime;
    }

    /**
     * Creates a blank note in folder f, taking each style default from the "activity_pref"
     * preferences and falling back to the literal shown when a key is absent.
     */
    public Note2(Folder f, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("activity_pref", Context.MODE_PRIVATE);

        this.text = "";
        this.bgIndex = prefs.getInt("def_bg", 0);
        this.holderIndex = prefs.getInt("def_holder", 0);
        this.angle = 0;
        this.widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        this.textSize = prefs.getInt("def_text_size", 18);
        this.textColor = prefs.getInt("def_text_color", 1);
        this.penColor = prefs.getInt("def_pen_color", 1);
        this.penSize = prefs.getInt("def_pen_size", 4);
        this.textAlign = prefs.getInt("def_text_align", Gravity.TOP | Gravity.START);
        this.tool = prefs.getInt("def_tool", 0);
        // order, creationDate and lastModified all get the same current time in milliseconds since
        // the epoch.
        this.order = new Date().getTime();
        this.creationDate = this.order;
        this.lastModified = this.creationDate;
        this.textFont = prefs.getInt("def_text_font", 0);
        this.alpha = 255;
        this.password = null;
        this.folder = f;
        // A null folder is stored as folderId -1; otherwise the folder's creationDate is used as
        // its id.
        this.folderId = (f == null) ? -1L : f.creationDate;
        this.reminderTime = 0;
    }

    /**
     * Index 0 means no holder and yields 0 without a lookup; otherwise the drawable named by
     * getHolderName is looked up, and getIdentifier gives 0 when no such drawable exists.
     */
    public int getHolderResId(Context c) {
        return this.holderIndex == 0 ? 0 : c.getResources().getIdentifier(getHolderName(), "drawable", c.getPackageName());
    }

    /**
     * Pads indexes below 10 with a leading zero: bgIndex 7 gives 7/10 = 0 and 7%10 = 7, so
     * "bg_07"; 23 gives "bg_23"; 123 gives "bg_123".
     */
    public String getBgName() {
        return "bg_" + bgIndex / 10 + String.valueOf(bgIndex % 10);
    }

    /**
     * Same two-digit scheme as getBgName: holderIndex 5 gives "holder_05".
     */
    public String getHolderName() {
        return "holder_" + String.valueOf(holderIndex / 10) + String.valueOf(holderIndex % 10);
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Note's fields go first, then these in a fixed order; the Parcel constructor reads them
        // back in that same order, so a new field must be added at the same position in both.
        super.writeToParcel(dest, flags);
        dest.writeString(this.text);
        dest.writeByteArray(this.previewBytes);
        dest.writeByteArray(this.imageBytes);
        dest.writeInt(this.bgIndex);
        dest.writeInt(this.holderIndex);
        dest.writeInt(this.angle);
        dest.writeInt(this.textSize);
        dest.writeInt(this.textColor);
        dest.writeInt(this.penColor);
        dest.writeInt(this.penSize);
        dest.writeInt(this.textAlign);
        dest.writeInt(this.tool);
        dest.writeInt(this.textFont);
        dest.writeInt(this.alpha);
        dest.writeLong(this.reminderTime);
    }

    public Note2(Parcel in) {
        // Reads Note's part first, mirroring writeToParcel; createByteArray returns null for an
        // array that was written as null.
        super(in);
        this.text = in.readString();
        this.previewBytes = in.createByteArray();
        this.imageBytes = in.createByteArray();
        this.bgIndex = in.readInt();
        this.holderIndex = in.readInt();
        this.angle = in.readInt();
        this.textSize = in.readInt();
        this.textColor = in.readInt();
        this.penColor = in.readInt();
        this.penSize = in.readInt();
        this.textAlign = in.readInt();
        this.tool = in.readInt();
        this.textFont = in.readInt();
        this.alpha = in.readInt();
        this.reminderTime = in.readLong();
    }
}
