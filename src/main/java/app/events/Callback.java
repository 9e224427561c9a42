/*
 * Receives progress updates: a gauge's range and value, plus a status text.
 */
package app.events;

public interface Callback {

    void setGaugeMax(int max);

    void resetGauge(int min);

    void incrementGaugeMax(int offset);

    void addToGauge(int value);

    void updateText(String text);
}
