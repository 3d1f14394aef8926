package app.db.query;

/**
 * An edge of the routing graph between two nodes (table KANTEN), weighted with its length.
 */
public final class Edge {

    private final String id;
    private final String sourceId;
    private final String targetId;
    private double weight;

    public Edge(String id, String sourceId, String targetId, double weight) {
        this.id = id;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.weight = weight;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getTargetId() {
        return targetId;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }
}
