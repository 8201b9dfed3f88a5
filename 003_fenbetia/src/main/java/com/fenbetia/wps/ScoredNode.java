package com.fenbetia.wps;

class ScoredNode implements Comparable<ScoredNode> {

    private final Node node;
    private int score;
    private final int index;

    ScoredNode(Node node, int score, int index) {
        this.node = node;
        this.score = score;
        this.index = index;
    }

    /**
     * Sets the score of this node
     *
     * @param score the new score
     */
    void setScore(int score) {
        this.score = score;
    }

    /**
     * Gets the node
     */
    Node getNode() {
        return node;
    }

    /**
     * Gets the score of this node
     */
    int getScore() {
        return score;
    }

    /**
     * Gets the index of this node
     */
    int getIndex() {
        return index;
    }

    /**
     * Compares this ScoredNode to another ScoredNode
     * based on the hash codes of both objects
     *
     * @param other The ScoredNode to be compared with this
     * @return Zero for equal hash codes
     * Positive if this object's hash code is larger
     * Negative if this object's hash code is smaller
     */
    @Override
    public int compareTo(ScoredNode other) {
        int ret = 0;
        if (hashCode() < other.hashCode()) {
            ret = -1;
        } else if (hashCode() > other.hashCode()) {
            ret = 1;
        }
        return ret;
    }
}
