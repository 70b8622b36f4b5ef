/*
 * Holds ten mutable integer start IDs per instance, each with its own default, read and written
 * through plain getters and setters.
 */
package app.bridge;

public final class PathCounter {
    /**
     * The defaults rise from field to field, but the setters store any int with no check against
     * the other fields, so that ordering lasts only while callers keep it.
     */
    private int firstStartId = 1;
    private int secondStartId = 10001;
    private int thirdStartId = 20001;
    private int fourthStartId = 100001;
    private int fifthStartId = 110001;
    private int sixthStartId = 120001;
    private int seventhStartId = 200001;
    private int eighthStartId = 210001;
    private int ninthStartId = 220001;
    private int tenthStartId = 300001;

    public final int getFirstStartId() {
        return firstStartId;
    }

    public final void setFirstStartId(int value) {
        firstStartId = value;
    }

    public final int getSecondStartId() {
        return secondStartId;
    }

    public final void setSecondStartId(int value) {
        secondStartId = value;
    }

    public final int getThirdStartId() {
        return thirdStartId;
    }

    public final void setThirdStartId(int value) {
        thirdStartId = value;
    }

    public final int getNinthStartId() {
        return ninthStartId;
    }

    public final void setNinthStartId(int value) {
        ninthStartId = value;
    }

    /**
     * These one-line accessors behave like the multi-line ones above, reading or writing the field
     * directly.
     */
    public final int getFourthStartId() { return fourthStartId; }

    public final void setFourthStartId(int value) { fourthStartId = value; }

    public final int getFifthStartId() { return fifthStartId; }

    public final void setFifthStartId(int value) { fifthStartId = value; }

    public final int getSixthStartId() { return sixthStartId; }

    public final void setSixthStartId(int value) { sixthStartId = value; }

    public final int getTenthStartId() { return tenthStartId; }

    public final void setTenthStartId(int value) { tenthStartId = value; }
}
