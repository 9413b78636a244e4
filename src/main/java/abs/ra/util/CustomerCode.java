package abs.ra.util;

public enum CustomerCode {
    AUS(""),

    BDE(""),

    CUS(""),

    DFD(""),

    AMM("");

    private String code;

    CustomerCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
