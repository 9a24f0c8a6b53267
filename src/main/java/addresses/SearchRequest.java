package addresses;

/**
 * A search narrowed to one street: its id and title and the typed house number.
 */
public class SearchRequest {
    private String m_id;
    private String m_title;
    private String m_house;

    public String getId() {
        return m_id;
    }

    public void setId(String id) {
        m_id = id;
    }

    public String getTitle() {
        return m_title;
    }

    public void setTitle(String title) {
        m_title = title;
    }

    public String getHouse() {
        return m_house;
    }

    public void setHouse(String house) {
        m_house = house;
    }
}
