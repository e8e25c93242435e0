package telnonor;

/**
 * A contributor shown in the "Credits" table of the about dialog.
 */
public class Contributor {

    private final String id;
    private final String contribution;
    private final String url;

    public Contributor(String id, String contribution, String url) {
        this.id = id;
        this.contribution = contribution;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getContribution() {
        return contribution;
    }

    // the contributor's web address, or null when there is none
    public String getUrl() {
        return url;
    }
}
