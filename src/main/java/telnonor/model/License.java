package telnonor.model;

/**
 * A license of the program: the holder, the holder's e-mail address and the
 * three parts of the license key.
 */
public class License {

    private final String holder;
    private final String email;
    private final String hashKey1;
    private final String hashKey2;
    private final String hashKey3;

    public License(String holder, String email, String hashKey1, String hashKey2, String hashKey3) {
        this.holder = holder;
        this.email = email;
        this.hashKey1 = hashKey1;
        this.hashKey2 = hashKey2;
        this.hashKey3 = hashKey3;
    }

    public final String getHolder() {
        return holder;
    }

    public final String getEmail() {
        return email;
    }

    public final String getHashKey1() {
        return hashKey1;
    }

    public final String getHashKey2() {
        return hashKey2;
    }

    public final String getHashKey3() {
        return hashKey3;
    }
}
