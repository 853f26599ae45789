/*
 * Runs a ten-question yes/no symptom quiz, scores it and saves the total for the current user.
 * answers holds the points for each question: "no" stores 0, and "yes" stores a weight picked by
 * the question index. Every tap advances currentQuestion. After the tenth answer, the sum is
 * pushed with a timestamp under "sad/<uid>" and QuizResultActivity is opened. Between questions,
 * playAnim fades out the question text and the first two children of optionsContainer, swaps in
 * the next question's content while they are hidden, and fades them back in. The shared count
 * field limits how many of those children get faded.
 */
package com.dordaro.securitycare.activities;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dordaro.securitycare.R;
import com.dordaro.securitycare.classes.Question;
import com.dordaro.securitycare.classes.QuestionAnswer;
import com.dordaro.securitycare.classes.UserScore;
import com.dordaro.securitycare.utils.FireUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class QuizActivity extends AppCompatActivity {
    private TextView question;
    private TextView indicator;
    private Button notBtn, yesBtn;
    private LinearLayout optionsContainer;
    private ImageView questionImage;
    /**
     * Index of the question on screen; it reaches 10 once the last question is answered.
     */
    private int currentQuestion = 0;
    /**
     * Number of optionsContainer children already faded out in the current transition; it is reset
     * to 0 before each transition so the chain in playAnim can restart.
     */
    private int count = 0;
    /**
     * Both arrays are indexed by currentQuestion and must be filled by createQuestions and
     * createAnwsers before the first question is shown.
     */
    private Question questions[] = new Question[10];
    private QuestionAnswer answers[] = new QuestionAnswer[10];
    private UserScore userScore = new UserScore();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);
        question = findViewById(R.id.question);
        indicator = findViewById(R.id.indicator);
        notBtn = findViewById(R.id.notBtn);
        yesBtn = findViewById(R.id.yesBtn);
        optionsContainer = findViewById(R.id.optionsContainer);
        questionImage = findViewById(R.id.questionImage);

        createQuestions();
        createAnwsers();
        createBtnsEventListenner();
        question.setText(questions[currentQuestion].getQuestion());
        // Evaluation runs left to right, so currentQuestion+1 is added as numbers before the
        // concatenation: index 0 shows "1/10".
        indicator.setText(currentQuestion+1 + "/10");
        setCurrentImage();
    }

    private void createBtnsEventListenner(){
        notBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    currentQuestion += 1;
                    // The index is advanced first, so currentQuestion - 1 is the question just
                    // answered.
                    answers[currentQuestion - 1].setAnswer(0);//Responde não vale 0 ponto por vez

                    //Checan se o questionário acabou
                    if (currentQuestion == 10) {
                        saveUserScore();
                    } else {//Aqui tem mais perguntas ainda
                        count = 0;
                        playAnim(question, 0);//Vai animar a proxima questão e logo após atualizar as alternativas
                    }
                } catch (Exception e) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(QuizActivity.this);
                    builder.setMessage("Ocorreu um erro inesperado").setTitle("Ops");
                    builder.show();
                }
            }
        });
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int value;
                    // The "yes" weights for indices 0–9 sum to 5+1+1+1+3+10+1+1+3+10 = 36, the
                    // highest score possible, which is also the top of the high band in
                    // QuizResultActivity.
                    if(currentQuestion == 0){
                        value = 5;
                    }else if(currentQuestion == 1){
                        value = 1;
                    }else if(currentQuestion == 2){
                        value = 1;
                    }else if(currentQuestion == 3){
                        value = 1;
                    }else if(currentQuestion == 4){
                        value = 3;
                    }else if(currentQuestion == 5){
                        value = 10;
                    }else if(currentQuestion == 6){
                        value = 1;
                    }else if(currentQuestion == 7){
                        value = 1;
                    }else if(currentQuestion == 8){
                        value = 3;
                    }else if(currentQuestion == 9){
                        value = 10;
                    }else{
                        value = 1;
                    }
                    // As with "no", the index moves first and the weight is stored at the answered
                    // position.
                    currentQuestion += 1;
                    answers[currentQuestion - 1].setAnswer(value);
                    //Checan se o questionário acabou
                    if (currentQuestion == 10) {
                        saveUserScore();
                    } else {
                        count = 0;
                        playAnim(question, 0);//Está animando a pergunta
                    }
                }catch(Exception e){
                    AlertDialog.Builder builder = new AlertDialog.Builder(QuizActivity.this);
                    builder.setMessage("Ocorreu um erro inesperado").setTitle("Ops");
                    builder.show();
                }
            }
        });
    }

    /**
     * The order here must match the weight table in the yes handler and the images in
     * setCurrentImage, since all three are keyed by the same index.
     */
    private void createQuestions() {
        questions[0] = new Question("Tem febre?");
        questions[1] = new Question("Tem dor de cabeça?");
        questions[2] = new Question("Tem secreção nasal ou espirros?");
        questions[3] = new Question("Tem dor/irritação de garganta?");
        questions[4] = new Question("Tem tosse seca?");
        questions[5] = new Question("Tem dificuldades respiratórias?");
        questions[6] = new Question("Tem dores no corpo?");
        questions[7] = new Question("Tem diarreia?");
        questions[8] = new Question("Viajou, nos últimos 14 dias, para algum local com casos confirmados de COVID-19?");
        questions[9] = new Question("Esteve em contato, nos últimos 14 dias, com um caso diagnosticado com COVID-19?");
    }

    /**
     * Every answer starts at 0, so getScore can read all ten slots.
     */
    private void createAnwsers() {
        answers[0] = new QuestionAnswer(0);
        answers[1] = new QuestionAnswer(0);
        answers[2] = new QuestionAnswer(0);
        answers[3] = new QuestionAnswer(0);
        answers[4] = new QuestionAnswer(0);
        answers[5] = new QuestionAnswer(0);
        answers[6] = new QuestionAnswer(0);
        answers[7] = new QuestionAnswer(0);
        answers[8] = new QuestionAnswer(0);
        answers[9] = new QuestionAnswer(0);
    }

    /**
     * Maps indices 0–9 to images d1–d10; any other index leaves the current image unchanged.
     */
    private void setCurrentImage() {
        switch (currentQuestion) {
            case 0:
                questionImage.setImageResource(R.drawable.d1);
                break;
            case 1:
                questionImage.setImageResource(R.drawable.d2);
                break;
            case 2:
                questionImage.setImageResource(R.drawable.d3);
                break;
            case 3:
                questionImage.setImageResource(R.drawable.d4);
                break;
            case 4:
                questionImage.setImageResource(R.drawable.d5);
                break;
            case 5:
                questionImage.setImageResource(R.drawable.d6);
                break;
            case 6:
                questionImage.setImageResource(R.drawable.d7);
                break;
            case 7:
                questionImage.setImageResource(R.drawable.d8);
                break;
            case 8:
                questionImage.setImageResource(R.drawable.d9);
                break;
            case 9:
                questionImage.setImageResource(R.drawable.d10);
                break;
            default:
                break;
        }
    }

    /**
     * value 0 fades the view out and shrinks it to nothing; value 1 brings it back to full size
     * and opacity. Each call sets a new listener on the view's animator, replacing the one set
     * before.
     */
    private void playAnim(final View view, final int value) {
        view.animate().alpha(value).scaleX(value).scaleY(value).setDuration(500).setStartDelay(100).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // This starts a chain. When the question starts fading, child 0 is started and
                // count becomes 1. When child 0 starts, child 1 is started and count becomes 2.
                // When child 1 starts, nothing more happens, so exactly three views fade.
                if (value == 0 && count < 2) {//Outra ID para animar
                    playAnim(optionsContainer.getChildAt(count), 0);
                    count++;
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // Each of the three faded views ends here. So the question text, indicator and
                // image are swapped while hidden, three times with the same values, before each
                // view is shown again with value 1. A second tap during the last transition has
                // already answered the tenth question, and nothing is left to show.
                if (value == 0 && currentQuestion < 10) {
                    question.setText(questions[currentQuestion].getQuestion());
                    indicator.setText(currentQuestion+1 + "/10");
                    setCurrentImage();
                    playAnim(view, 1);//Reveta a proxima questão com olpha 1
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

        });
    }

    /**
     * Sums all ten stored answers, giving a total from 0 to 36.
     */
    private int getScore(){
        int score = 0;
        for(int i = 0; i<10; i++){
            score += answers[i].getAnswer();
        }
        return score;
    }

    /**
     * userScore only carries the two values used to build the map that is written.
     */
    private void saveUserScore() {
        try {
            int score = getScore();
            Date currentDate = new Date();
            userScore.setCreatedAt(currentDate.getTime());
            userScore.setScore(score);
            Map<String, Object> map = new HashMap<>();
            map.put("createdAt", userScore.getCreatedAt());
            map.put("score", userScore.getScore());
            // push() adds a new entry under the user's node on every run, so past results are
            // kept. QuizResultActivity then reads the newest of them by createdAt, and finishing
            // here means Back does not return to a completed quiz.
            FireUtils.getDatabaseRef()
                    .child("sad/" + FireUtils.getUID())
                    .push()
                    .setValue(map)
                    .addOnSuccessListener(unused -> {
                        startActivity(new Intent(QuizActivity.this, QuizResultActivity.class));
                        finish();

                    })
                    .addOnFailureListener(e -> {
                        AlertDialog.Builder builder = new AlertDialog.Builder(QuizActivity.this);
                        builder.setMessage("Ocorreu um erro inesperado").setTitle("Ops");
                        builder.show();
                    });
        } catch (Exception e){
            AlertDialog.Builder builder = new AlertDialog.Builder(QuizActivity.this);
            builder.setMessage("Ocorreu um erro inesperado").setTitle("Ops");
            builder.show();
        }
    }

}
