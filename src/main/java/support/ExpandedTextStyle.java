package support;

/** The expanded form of a notification: the long text shown when it is opened out. */
public class ExpandedTextStyle {
    public CharSequence bigText;
}
