/*
 * Plain mutable holder pairing an int score with a long createdAt value; both are zero until set.
 */
package com.dordaro.securitycare.classes;

public class UserScore {

    private long createdAt;
    private int score;

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getScore() {
        return score;
    }
}
