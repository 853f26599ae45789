/*
 * Wraps one question string, fixed at construction, with no setter.
 */
package com.dordaro.securitycare.classes;

public class Question {

    private String question;

    public Question(String question) {
        this.question = question;
    }

    public String getQuestion() {
        return question;
    }
}
