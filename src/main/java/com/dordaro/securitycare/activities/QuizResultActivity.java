/*
 * Loads the current user's most recent quiz score once and shows it with a risk band. The query on
 * "sad/<uid>" orders the entries by createdAt and keeps only the last one. The score text, band
 * label, colour, range text and image are set from that entry. Query failures and errors while
 * reading the entry show a generic error dialog.
 */
package com.dordaro.securitycare.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dordaro.securitycare.R;
import com.dordaro.securitycare.utils.FireUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class QuizResultActivity extends AppCompatActivity {
    private TextView scoreText;
    private TextView resultType;
    private TextView resultDesc;
    private ImageView resultImage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_result);

        scoreText = findViewById(R.id.score);
        resultType = findViewById(R.id.resultType);
        resultDesc = findViewById(R.id.resultDesc);
        resultImage = findViewById(R.id.resultImage);

        getLastScore();
    }

    private void getLastScore(){
        try {
            FireUtils
                    .getDatabaseRef()
                    .child("sad/" + FireUtils.getUID())
                    .orderByChild("createdAt")
                    .limitToLast(1)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // limitToLast(1) means this loop runs at most once; with no saved scores,
                    // nothing is changed on screen.
                    for (DataSnapshot data : snapshot.getChildren()) {
                        try {
                            // If the entry has no score field, the value is null. The comparison
                            // below then fails when it unboxes that null, and the catch shows the
                            // message.
                            Integer score = data.child("score").getValue(Integer.class);
                            scoreText.setText(score + " pontos");
                            // The bands split at 10 and 20. A score of 26, for example, fails the
                            // first two tests and lands in the third; any score outside 0–36
                            // matches none of the bands and only sets the score text.
                            if(score < 10){
                                resultType.setText("Risco Baixo");
                                resultType.setTextColor(Color.parseColor("#01a534"));
                                resultDesc.setText("De 1 a 9 pontos");
                                resultImage.setImageResource(R.drawable.ic_baixo);
                            }else if(score > 9 && score < 20){
                                resultType.setText("Risco Médio");
                                resultType.setTextColor(Color.parseColor("#fd7602"));
                                resultDesc.setText("De 10 a 19 pontos");
                                resultImage.setImageResource(R.drawable.ic_medio);
                            }else if(score > 19 && score < 37){
                                resultType.setText("Risco Alto");
                                resultType.setTextColor(Color.parseColor("#f7110c"));
                                resultDesc.setText("De 20 a 36 pontos");
                                resultImage.setImageResource(R.drawable.ic_alto);
                            }
                        }catch(Exception e){
                            AlertDialog.Builder builder = new AlertDialog.Builder(QuizResultActivity.this);
                            builder.setMessage("Ocorreu um erro inesperado: " + e.getMessage()).setTitle("Ops");
                            builder.show();
                        }
                    }
                }
                @Override
                public void onCancelled(DatabaseError error) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(QuizResultActivity.this);
                    builder.setMessage("Ocorreu um erro inesperado").setTitle("Ops");
                    builder.show();
                }
            });
        } catch (Exception e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(QuizResultActivity.this);
            builder.setMessage("Ocorreu um erro inesperado").setTitle("Ops");
            builder.show();
        }
    }
}
