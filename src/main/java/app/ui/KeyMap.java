package app.ui;

/**
 * The browser menu's actions. Row n is pane n (0 root list, 1 file, 2 folder, 3 "..", 4 Favorites,
 * 5 inside an archive, 6 Buffer); its first value is the icon of the pane's title, then come pairs of action id
 * and icon. The last row holds the actions that only keys are bound to. Action ids are string-table indices.
 */
public final class KeyMap {

    public static final int[][] bindings = {
        {14, 10, 7, 81, 13, 181, 30, 150, 34, 171, 24, 38, 38, 178, 35, 148, 25, 3, 39},
        {4, 10, 4, 173, 13, 175, 11, 179, 26, 88, 27, 185, 29, 111, 5, 181, 30, 81, 13, 150, 34, 38, 38, 178, 35, 148, 25, 3, 39},
        {7, 10, 7, 173, 13, 175, 11, 179, 26, 88, 27, 111, 5, 181, 30, 81, 13, 150, 34, 38, 38, 178, 35, 148, 25, 3, 39},
        {12, 13, 12, 181, 30, 81, 13, 150, 34, 38, 38, 178, 35, 148, 25, 3, 39},
        {11, 10, 11, 176, 11, 173, 13, 81, 13, 150, 34, 38, 38, 178, 35, 148, 25, 3, 39},
        {5, 10, 5, 244, 16, 185, 29, 81, 13, 150, 34, 38, 38, 178, 35, 148, 25, 3, 39},
        {13, 10, 13, 177, 28, 150, 34, 38, 38, 178, 35, 148, 25, 3, 39},
        {31, 2, 31, 13, 12, 133, 23, 134, 22, 131, 21, 132, 20}};
}
