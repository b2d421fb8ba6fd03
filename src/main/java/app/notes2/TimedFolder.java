/*
 * Builds a Folder with 0 as its second argument, then replaces its creationDate with the caller's
 * value.
 */
package app.notes2;

public class TimedFolder extends Folder {
    public TimedFolder(String title, long creationDate) {
        super(title, 0);
        this.creationDate = creationDate;
    }
}
