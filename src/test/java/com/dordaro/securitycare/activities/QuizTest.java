/*
 * Tests of the ten-question quiz and its result screen. answer taps yes or no for each question
 * and advances the main looper 2 s after each tap so the move to the next question runs. It then
 * checks that the quiz finished and returns the intent it started. A finished quiz stores an
 * attempt with score and createdAt under sad/uid, and QuizResultActivity shows that score with its
 * risk band.
 */
package com.dordaro.securitycare.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dordaro.securitycare.AppTestBase;
import com.dordaro.securitycare.R;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class QuizTest extends AppTestBase {

    /** Answers the ten questions (true = yes), letting each transition play out, and returns what it opened. */
    private Intent answer(boolean... yes) {
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class).setup().get();
        for (boolean y : yes) {
            quiz.findViewById(y ? R.id.yesBtn : R.id.notBtn).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertTrue(quiz.isFinishing());
        return shadowOf(quiz).getNextStartedActivity();
    }

    private static String shown(QuizResultActivity result, int id) {
        return ((TextView) result.findViewById(id)).getText().toString();
    }

    @Test
    public void tenAnswersStoreTheScoreAndTheResultShowsItsBand() {
        String uid = signedInUser("+5511912345678", "Ana");
        long before = System.currentTimeMillis();
        // Yes on questions 1, 3, 5, 7 and 9 scores 5+1+3+1+3 = 13, which falls in the middle band.
        Intent next = answer(true, false, true, false, true, false, true, false, true, false);
        DataSnapshot stored = read("sad/" + uid).getChildren().iterator().next();
        assertEquals(13, (int) stored.child("score").getValue(Integer.class));
        assertTrue(stored.child("createdAt").getValue(Long.class) >= before);

        assertEquals(QuizResultActivity.class.getName(), next.getComponent().getClassName());
        QuizResultActivity result = Robolectric.buildActivity(QuizResultActivity.class, next).setup().get();
        idle();
        assertEquals("13 pontos", shown(result, R.id.score));
        assertEquals("Risco Médio", shown(result, R.id.resultType));
    }

    @Test
    public void aDoubleTapOnTheNinthQuestionEndsTheQuiz() {
        signedInUser("+5511912345678", "Ana");
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class).setup().get();
        for (int tap = 0; tap < 10; tap++) {
            quiz.findViewById(R.id.yesBtn).performClick();
            // Tap 8 skips the idle, so taps 8 and 9 both land while the ninth question is still
            // shown; the quiz must still finish.
            if (tap != 8) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            }
        }
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void eachYesScoresItsQuestionsWeight() {
        String uid = signedInUser("+5511912345678", "Ana");
        // All ten yes answers would sum to 36, the top score used in the band test.
        int[] weights = {5, 1, 1, 1, 3, 10, 1, 1, 3, 10};
        for (int q = 0; q < 10; q++) {
            boolean[] yes = new boolean[10];
            yes[q] = true;
            // Clearing sad/uid before each run leaves one attempt, so the first child read is the
            // run just made.
            put("sad/" + uid, null);
            answer(yes);
            DataSnapshot stored = read("sad/" + uid).getChildren().iterator().next();
            assertEquals("question " + (q + 1), weights[q], (int) stored.child("score").getValue(Integer.class));
        }
    }

    @Test
    public void resultBandsSplitAtTenAndTwenty() {
        String uid = signedInUser("+5511912345678", "Ana");
        // The bands split as follows: 9 is low, 10 and 19 are medium, and 20 and 36 are high.
        int[] scores = {9, 10, 19, 20, 36};
        String[] bands = {"Risco Baixo", "Risco Médio", "Risco Médio", "Risco Alto", "Risco Alto"};
        for (int i = 0; i < scores.length; i++) {
            Map<String, Object> attempt = new HashMap<>();
            // Attempts pile up under sad/uid. Each new one has the largest createdAt and the last
            // key, and the freshly built screen must show it.
            attempt.put("createdAt", 1000L + i);
            attempt.put("score", scores[i]);
            put("sad/" + uid + "/a" + i, attempt);
            QuizResultActivity result = Robolectric.buildActivity(QuizResultActivity.class).setup().get();
            idle();
            assertEquals(scores[i] + " pontos", shown(result, R.id.score));
            assertEquals(bands[i], shown(result, R.id.resultType));
        }
    }
}
