package app.events;

public interface Callback {

    void onKey(int keyCode);

    void onKeyRelease(int keyCode);

    void onPointer(int command);

    void onCommand(int type);

    void onText(String text);
}
