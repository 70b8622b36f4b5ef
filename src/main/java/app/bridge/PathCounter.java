package app.bridge;

public final class PathCounter {
    /**
     * Starts step by 10000 within a group of three and by 100000 between groups, e.g. 100001,
     * 110001, 120001. Fields are per instance, and the setters accept any int with no range or
     * order check.
     */
    private int firstPort = 1;
    private int secondPort = 10001;
    private int thirdPort = 20001;
    private int fourthPort = 100001;
    private int fifthPort = 110001;
    private int sixthPort = 120001;
    private int seventhPort = 200001;
    private int eighthPort = 210001;
    private int ninthPort = 220001;
    private int tenthPort = 300001;

    public final int getFirstPort() {
        return firstPort;
    }

    public final void setFirstPort(int value) {
        firstPort = value;
    }

    public final int getSecondPort() {
        return secondPort;
    }

    public final void setSecondPort(int value) {
        secondPort = value;
    }

    public final int getThirdPort() {
        return thirdPort;
    }

    public final void setThirdPort(int value) {
        thirdPort = value;
    }

    public final int getNinthPort() {
        return ninthPort;
    }

    public final void setNinthPort(int value) {
        ninthPort = value;
    }

    public final int getFourthPort() { return fourthPort; }

    public final void setFourthPort(int value) { fourthPort = value; }

    public final int getFifthPort() { return fifthPort; }

    public final void setFifthPort(int value) { fifthPort = value; }

    public final int getSixthPort() { return sixthPort; }

    public final void setSixthPort(int value) { sixthPort = value; }

    public final int getTenthPort() { return tenthPort; }

    public final void setTenthPort(int value) { tenthPort = value; }
}
