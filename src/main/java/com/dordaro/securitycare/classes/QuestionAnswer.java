/*
 * Holds a single nullable Integer answer, set at construction and replaceable through its setter.
 */
package com.dordaro.securitycare.classes;

public class QuestionAnswer {

    private Integer answer;

    public QuestionAnswer(Integer answer) {
        this.answer = answer;
    }

    public void setAnswer(Integer answer) {
        this.answer = answer;
    }

    public Integer getAnswer() {
        return answer;
    }
}
