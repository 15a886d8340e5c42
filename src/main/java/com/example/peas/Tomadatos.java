/*
 * Collects meter readings and a well level for a pump chosen from a list, checks them against that
 * pump's last stored readings, and posts them to a web service. On creation, Getfrutas fetches the
 * pump list for the tetoma extra and populateSpinner fills spinnerBomba. Choosing a pump shows one
 * to three reading fields through activarvista and starts cargadatos, whose rows cargartextviews
 * turns into hints and into Lec1 to Lec3. The register button checks the visible fields and the
 * slider level, then runs GrabarLectura, which on success resets the form and reloads the pump
 * list. The three AsyncTasks share pDialog and the activity's lists and string fields.
 */
package com.example.peas;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.icu.text.SimpleDateFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tomadatos extends AppCompatActivity {
    private Spinner spinnerBomba, spinnernivel;
    private ArrayList<Frutas> frutasList;
    private TextView textView11, textView12, textView13, textView14, textView15, fecha, txtComentario;
    private TextView txtLectura1, txtLectura2, txtLectura3;
    private ImageView nivel;
    private ScrollView Scroll;
    private SeekBar barranivel;
    /**
     * Lec1 to Lec3 hold the previous readings set by cargartextviews, and LecACT1 to LecACT3 the
     * readings being sent, with "0" for a hidden field. PNIVEL is the label of the chosen level,
     * and cmt is the comment captured just before a save.
     */
    private String tetoma,bombaselect,f_actual,PNIVEL,LecACT1,LecACT2,LecACT3,Lec1,Lec2,Lec3,cmt="";
    private Button btnRegistrar;
    private ArrayList<base> baseList;
    private ArrayList<datos> datosList;
    /**
     * current is the slider progress plus min. With min at 0 it equals the progress, and
     * registering is refused while it is 0.
     */
    int min = 0, max = 100, current = 0;
    private String URL_GRABAR = "https://lecturas.example/app/grabarbm.php";
    private String URL_DATOS = "https://lecturas.example/app/datosbm.php";
    private String URL_LISTA_BOMBA = "https://lecturas.example/app/listarbomba.php";
    /**
     * All three tasks use this field. Each onPreExecute replaces it with a new dialog, and each
     * onPostExecute dismisses whatever dialog the field holds at that moment.
     */
    ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The timestamp is formatted once here, so every pump shown while this activity lives
        // displays the same creation time, not the time of registering.
        f_actual = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        setContentView(R.layout.activity_tomadatos);
        barranivel = findViewById(R.id.seekBar2);
        barranivel.setProgress(max - min);
        // The second call overrides the first, so the bar starts at current - min, which is 0.
        barranivel.setProgress(current - min);
        nivel = findViewById(R.id.imageView2);
        Scroll = findViewById(R.id.ScrlPrincipal);
        spinnerBomba = findViewById(R.id.spinnerbomba);
        spinnernivel = findViewById(R.id.spinnernivel);
        textView11 = findViewById(R.id.textView11);
        textView12 = findViewById(R.id.textView12);
        textView13 = findViewById(R.id.textView13);
        textView14 = findViewById(R.id.textView14);
        textView15 = findViewById(R.id.textView15);
        txtLectura1 = findViewById(R.id.txtLectura1);
        txtLectura2 = findViewById(R.id.txtLectura2);
        txtLectura3 = findViewById(R.id.txtLectura3);
        fecha = findViewById(R.id.fecha);
        txtComentario = findViewById(R.id.editTextcmt);
        btnRegistrar = findViewById(R.id.btnRegistrar);
        frutasList = new ArrayList<>();
        baseList = new ArrayList<>();
        datosList = new ArrayList<>();
        spinnerBomba.setFocusable(true);
        spinnernivel.setFocusable(true);
        Bundle intent = getIntent().getExtras();
        // The tetoma extra selects which pumps are listed, and it is sent as t_etoma with every
        // saved reading.
        tetoma = intent.getString("tetoma");
        new Getfrutas().execute(tetoma);
        // The level spinner's entries come from R.array.niveles. Positions 0 to 3 match the four
        // images that the slider and spinner listeners set.
        ArrayAdapter<CharSequence> adaptador = ArrayAdapter.createFromResource(this,R.array.niveles,android.R.layout.simple_spinner_item);
        adaptador.setDropDownViewResource(android.R.layout.simple_spinner_item);
        spinnernivel.setAdapter(adaptador);
        btnRegistrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A level must be set first. current only rises above 0 after the slider moves,
                // and each successful save puts it back to 0.
                if (current>0){
                    // Each flag becomes 1 only when its field is hidden or holds a reading that
                    // passes its checks. One failure blocks the save, but every field is still
                    // checked and may show its own message.
                    int validacion1 = 0;
                    int validacion2 = 0;
                    int validacion3 = 0;
                    if(txtLectura1.getVisibility() == View.VISIBLE) {
                        if(txtLectura1.getText().toString().trim().length() > 0) {
                            LecACT1 = txtLectura1.getText().toString();
                            // The new reading must not be lower than the previous one in Lec1, and
                            // it may exceed it by at most 48. For example, with a previous reading
                            // of 100, an entry of 140 passes, 90 shows the lower-than-previous
                            // toast, and 150 opens the Problema dialog.
                            double f1 = 0, f2 = 0, f3 = 0;
                            f1 = Double.parseDouble(LecACT1);
                            f2 = Double.parseDouble(Lec1);
                            f3 = f1 - f2;
                            if (Double.parseDouble(Lec1) <= Double.parseDouble(LecACT1)) {
                                if (f3 <= 48) {
                                    validacion1 = 1;
                                } else {
                                    Problema("BOMBA 1");
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "LA LECTURA INGRESADA EN B1 ES MENOR A LA LECTURA ANTERIOR", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // An empty or blank field shows a prompt and keeps this flag at 0.
                            Toast.makeText(getApplicationContext(),"INGRESE LECTURA B1", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // A hidden field is sent as "0" and counts as valid, so pumps with fewer
                        // meters can still be saved.
                        LecACT1 = "0";
                        validacion1 = 1;
                    }
                    if(txtLectura2.getVisibility() == View.VISIBLE) {
                        if(txtLectura2.getText().toString().trim().length() > 0) {
                            LecACT2 = txtLectura2.getText().toString();
                            double f1 = 0, f2 = 0, f3 = 0;
                            f1 = Double.parseDouble(LecACT2);
                            f2 = Double.parseDouble(Lec2);
                            f3 = f1 - f2;
                            if (Double.parseDouble(Lec2) <= Double.parseDouble(LecACT2)) {
                                // B2 and B3 allow a rise of at most 35 instead of 48. With a
                                // previous reading of 200, 235 passes and 236 opens the dialog.
                                if (f3 <= 35) {
                                    validacion2 = 1;
                                } else {
                                    Problema("BOMBA 2");
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "LA LECTURA INGRESADA EN B2 ES MENOR A LA LECTURA ANTERIOR", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(),"INGRESE LECTURA B2", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        LecACT2 = "0";
                        validacion2 = 1;
                    }
                    if(txtLectura3.getVisibility() == View.VISIBLE) {
                        if(txtLectura3.getText().toString().trim().length() > 0) {
                            LecACT3 = txtLectura3.getText().toString();
                            double f1 = 0, f2 = 0, f3 = 0;
                            f1 = Double.parseDouble(LecACT3);
                            f2 = Double.parseDouble(Lec3);
                            f3 = f1 - f2;
                            if (Double.parseDouble(Lec3) <= Double.parseDouble(LecACT3)) {
                                if (f3 <= 35) {
                                    validacion3 = 1;
                                } else {
                                    Problema("BOMBA 3");
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "LA LECTURA INGRESADA EN B3 ES MENOR A LA LECTURA ANTERIOR", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(),"INGRESE LECTURA B3", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        LecACT3 = "0";
                        validacion3 = 1;
                    }
                    // bombaselect is the label chosen in spinnerBomba, and it is sent as the peas
                    // parameter.
                    if ((validacion1 == 1) && (validacion2 == 1) && (validacion3 == 1)) {
                        new GrabarLectura().execute(bombaselect);
                    } else {
                        Toast.makeText(getApplicationContext(), "FALTAN LECTURAS", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(),"PRIMERO DEBE INDICAR EL NIVEL DE POZO", Toast.LENGTH_SHORT).show();
                }
            }
        });
        barranivel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bands are 0 to 2, 3 to 22, 23 to 62 and 63 to 100, so a value of 50 selects
                // position 2 with the medio image. A change of selection fires spinnernivel's
                // listener, which then sets PNIVEL.
                current = progress + min;
                textView15.setText("Nivel: " + current+"%");
                if(current >= 0 && current <= 2) {
                    nivel.setImageResource(R.drawable.base);
                    spinnernivel.setSelection(0);

                }
                if(current > 2 && current <= 22) {
                    nivel.setImageResource(R.drawable.bajo);
                    spinnernivel.setSelection(1);
                }
                if(current > 22 && current <= 62) {
                    nivel.setImageResource(R.drawable.medio);
                    spinnernivel.setSelection(2);
                }
                if(current > 62 && current <= 100) {
                    nivel.setImageResource(R.drawable.alto);
                    spinnernivel.setSelection(3);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        spinnernivel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // For an ArrayAdapter the item id is the position, so ids 0 to 3 match the four
                // level entries. Picking a level here instead of moving the slider changes the
                // image and PNIVEL but leaves current unchanged.
                if(spinnernivel.getSelectedItemId() == 0) {
                    nivel.setImageResource(R.drawable.base);
                }
                if(spinnernivel.getSelectedItemId() == 1) {
                    nivel.setImageResource(R.drawable.bajo);
                }
                if(spinnernivel.getSelectedItemId() == 2) {
                    nivel.setImageResource(R.drawable.medio);
                }
                if(spinnernivel.getSelectedItemId() == 3) {
                    nivel.setImageResource(R.drawable.alto);
                }
                // The text of the selected entry is what GrabarLectura sends as nivel.
                PNIVEL = spinnernivel.getItemAtPosition(i).toString();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spinnerBomba.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The entry at position 0 only prompts for a choice, and nothing is loaded or
                // shown for it.
                if (spinnerBomba.getSelectedItemId() > 0) {
                    Toast.makeText(getApplicationContext(), adapterView.getItemAtPosition(i).toString() + " Seleccionado", Toast.LENGTH_LONG).show();
                    bombaselect = spinnerBomba.getItemAtPosition(i).toString();
                    // activarvista gets the position, which decides how many reading fields
                    // appear, and cargadatos then fetches the previous readings for the selected
                    // label.
                    activarvista(spinnerBomba.getSelectedItemId());
                    new cargadatos().execute(bombaselect);
                } else {
                    Toast.makeText(getApplicationContext(), "Seleccione PEAS..", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Shows a modal warning that names the pump whose new reading rose past its limit. Both
     * buttons only close the dialog. The click that raised it left that pump's flag at 0, so
     * nothing was sent.
     */
    private void Problema(String variable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Html.fromHtml("<H1><font color='#FF0000'>ERROR, MAS DE 24HRS DE FUNCIONAMIENTO EN LA " +variable+"</font></H1>"));
        builder.setMessage("La lectura Ingresada es muy superior a la Lectura Anterior, si efectivamente es correcto este dato Presione CONFIRMAR, de lo contrario Presione VOLVER ATRAS y modifique.");
        // The user must press one of the two buttons, because back or a tap outside does not close
        // the dialog.
        builder.setCancelable(false);
        builder.setPositiveButton("CONFIRMAR",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton("VOLVER ATRAS", new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog,int which) {

            }
        });
        builder.show();
    }

    /**
     * Rebuilds spinnerBomba from the names in frutasList and then empties the list, so the next
     * Getfrutas run does not append to old entries.
     */
    private void populateSpinner() {
        List<String> lables = new ArrayList<String>();
        for (int i = 0; i < frutasList.size(); i++) {
            lables.add(frutasList.get(i).getName());
        }
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, lables);
        spinnerAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBomba.setAdapter(spinnerAdapter);
        frutasList.clear();
    }

    /**
     * Shows the views common to every pump and hides the second and third readings, then reveals
     * them by position. Positions 7, 8 and 9 get three readings, positions 1, 2, 5 and 6 get two,
     * and any other position keeps one. For example, position 5 shows txtLectura2 but not
     * txtLectura3.
     */
    private void activarvista(long selectedidl) {
        int oppc = (int) selectedidl;
        fecha.setText(f_actual);
        fecha.setVisibility(View.VISIBLE);
        barranivel.setVisibility(View.VISIBLE);
        nivel.setVisibility(View.VISIBLE);
        textView11.setVisibility(View.VISIBLE);
        txtLectura1.setVisibility(View.VISIBLE);
        textView14.setVisibility(View.VISIBLE);
        txtComentario.setVisibility(View.VISIBLE);
        btnRegistrar.setVisibility(View.VISIBLE);
        spinnernivel.setVisibility(View.VISIBLE);
        textView15.setVisibility(View.VISIBLE);
        textView13.setVisibility(View.INVISIBLE);
        txtLectura3.setVisibility(View.INVISIBLE);
        textView12.setVisibility(View.INVISIBLE);
        txtLectura2.setVisibility(View.INVISIBLE);
        if (oppc == 7||oppc == 8||oppc == 9){
            textView12.setVisibility(View.VISIBLE);
            textView13.setVisibility(View.VISIBLE);
            txtLectura2.setVisibility(View.VISIBLE);
            txtLectura3.setVisibility(View.VISIBLE);
        }
        if (oppc == 1||oppc == 2||oppc == 5||oppc == 6){
            textView12.setVisibility(View.VISIBLE);
            txtLectura2.setVisibility(View.VISIBLE);
            textView13.setVisibility(View.INVISIBLE);
            txtLectura3.setVisibility(View.INVISIBLE);

        }
    }

    private void cargartextviews() {
        // Only the first row returned for the pump is used. With no row there is nothing to check
        // new readings against, so registering stays hidden until a pump's readings load.
        if (datosList.isEmpty()) {
            Toast.makeText(getApplicationContext(), "NO SE OBTUVIERON LECTURAS ANTERIORES", Toast.LENGTH_SHORT).show();
            btnRegistrar.setVisibility(View.INVISIBLE);
            return;
        }
        // The previous values appear as hints, so the fields stay empty until the user types. The
        // same strings become Lec1 to Lec3 for the checks in the register listener.
        txtLectura1.setHint(""+datosList.get(0).getB1());
        txtLectura2.setHint(""+datosList.get(0).getB2());
        txtLectura3.setHint(""+datosList.get(0).getB3());
        Lec1 = datosList.get(0).getB1();
        Lec2 = datosList.get(0).getB2();
        Lec3 = datosList.get(0).getB3();
    }

    /**
     * Sends the entered readings, comment, level label and percentage for the pump label passed to
     * execute. lecturaGrabada is written in doInBackground and read in onPostExecute, which
     * AsyncTask runs after the background step ends.
     */
    private class GrabarLectura extends AsyncTask<String, Void, Void> {
        boolean lecturaGrabada = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(Tomadatos.this);
            pDialog.setMessage("Grabando Datos....");
            pDialog.setCancelable(false);
            pDialog.show();
            // The comment is read here because onPreExecute runs on the UI thread and
            // doInBackground must not touch views.
            cmt = txtComentario.getText().toString();
        }

        @Override
        protected Void doInBackground(String... args) {
            String peas = args[0];
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // LecACT1 to LecACT3, PNIVEL and current are read from activity fields that were set
            // on the UI thread before execute was called.
            params.add(new BasicNameValuePair("t_etoma", tetoma));
            params.add(new BasicNameValuePair("peas", peas));
            params.add(new BasicNameValuePair("Lec1", LecACT1));
            params.add(new BasicNameValuePair("Lec2", LecACT2));
            params.add(new BasicNameValuePair("Lec3", LecACT3));
            params.add(new BasicNameValuePair("coment", cmt));
            params.add(new BasicNameValuePair("nivel", PNIVEL));
            // porcentaje is the slider value as a whole number from 0 to 100.
            params.add(new BasicNameValuePair("porcentaje", Integer.toString(current)));
            ServiceHandler jsonParser = new ServiceHandler();
            // The reply is read as a JSON object with a boolean error and, when error is true, a
            // message. A null reply is only logged.
            String json = jsonParser.makeServiceCall(URL_GRABAR, 1, params);
            Log.d("Create Response: ", "> " + json);
            if (json != null) {
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    // A missing "error" key throws JSONException, which is caught.
                    // lecturaGrabada stays false, and the form is left unchanged.
                    boolean error = jsonObj.getBoolean("error");
                    if (!error) {
                        lecturaGrabada = true;
                    } else {
                        Log.e("Error en la creacion: ", "> " + jsonObj.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("JSON Data", "No ha recibido ningún dato desde el servidor!");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Whatever pDialog holds is dismissed, and that is the dialog this task created unless
            // another task has started since.
            if (pDialog.isShowing()) pDialog.dismiss();
            // Only a confirmed save resets the form. Otherwise the entered values stay for another
            // attempt, and the user is told that nothing was saved.
            if (lecturaGrabada) {
                Toast.makeText(getApplicationContext(), "Lectura registrada con Exito!!!!", Toast.LENGTH_LONG).show();
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The pump list is reloaded and the form is hidden, so the user must pick
                        // a pump again. setProgress(0) brings current back to 0 through the slider
                        // listener, so a level must be set again as well.
                        new Getfrutas().execute(tetoma);
                        frutasList.clear();
                        txtComentario.setText("");
                        txtLectura1.setText("");
                        txtLectura2.setText("");
                        txtLectura3.setText("");
                        textView15.setText("Seleccione Nivel:");
                        fecha.setText("");
                        cmt="";
                        txtLectura1.setVisibility(View.INVISIBLE);
                        txtComentario.setVisibility(View.INVISIBLE);
                        btnRegistrar.setVisibility(View.INVISIBLE);
                        txtLectura2.setVisibility(View.INVISIBLE);
                        txtLectura3.setVisibility(View.INVISIBLE);
                        spinnernivel.setVisibility(View.INVISIBLE);
                        textView15.setVisibility(View.INVISIBLE);
                        textView14.setVisibility(View.INVISIBLE);
                        textView13.setVisibility(View.INVISIBLE);
                        textView12.setVisibility(View.INVISIBLE);
                        textView11.setVisibility(View.INVISIBLE);
                        fecha.setVisibility(View.INVISIBLE);
                        nivel.setVisibility(View.INVISIBLE);
                        barranivel.setVisibility(View.INVISIBLE);
                        // Scrolls back to the top so the pump spinner is in view for the next
                        // entry.
                        Scroll.fullScroll(ScrollView.FOCUS_UP);
                        nivel.setImageResource(R.drawable.base);
                        spinnernivel.setSelection(0);
                        barranivel.setProgress(0);
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(), "NO SE PUDO REGISTRAR LA LECTURA", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Loads the previous readings for the pump label given to execute into datosList. It then
     * passes them to cargartextviews on the UI thread.
     */
    private class cargadatos extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(Tomadatos.this);
            pDialog.setMessage("Obteniendo Lecturas anteriores...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(String... args) {
            String bombacmd = args[0];
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("bomba", bombacmd));
            ServiceHandler jsonParser = new ServiceHandler();
            String json = jsonParser.makeServiceCall(URL_DATOS, 1, params);
            Log.d("Create Response: ", "> " + json);
            // The list is cleared before the response is read, so the previous pump's rows never
            // stand for this one.
            datosList.clear();
            if (json != null) {
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    // Each row of datosbomba needs the keys id, B1, B2 and B3. A missing key ends
                    // the loop and keeps the rows read so far. A missing array leaves the list
                    // empty, and cargartextviews then hides the register button.
                    JSONArray datoscmd = jsonObj.getJSONArray("datosbomba");
                    for (int i = 0; i < datoscmd.length(); i++) {
                        JSONObject c = (JSONObject) datoscmd.get(i);
                        datos dts = new datos(c.getInt("id"),c.getString("B1"), c.getString("B2"), c.getString("B3"));
                        datosList.add(dts);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            } else {
                Log.e("JSON Data", "¿No ha recibido ningún dato desde el servidor!");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDialog.isShowing()) pDialog.dismiss();
            cargartextviews();
        }
    }

    /**
     * Fetches the pumps for a tetoma value and fills spinnerBomba through populateSpinner once the
     * background step ends. It runs from onCreate and again after each successful save.
     */
    private class Getfrutas extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(Tomadatos.this);
            pDialog.setMessage("Obteniendo Bombas PEAS..");
            pDialog.setCancelable(false);
            pDialog.show();
            // Scrolling up here puts the pump spinner in view while the list loads.
            Scroll.fullScroll(ScrollView.FOCUS_UP);
        }

        @Override
        protected Void doInBackground(String... arg0) {
            ServiceHandler jsonParser = new ServiceHandler();
            String etoma = arg0[0];
            List<NameValuePair> parametro = new ArrayList<NameValuePair>();
            parametro.add(new BasicNameValuePair("etoma", etoma));
            String json = jsonParser.makeServiceCall(URL_LISTA_BOMBA, 1, parametro);
            Log.e("Response: ", "> " + json);
            if (json != null) {
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    // Each entry of the frutas array must carry id, nombreplanta and codigoPEAS. A
                    // missing key stops the loop, and the entries already added are still shown.
                    JSONArray fruits = jsonObj.getJSONArray("frutas");
                    for (int i = 0; i < fruits.length(); i++) {
                        JSONObject c = (JSONObject) fruits.get(i);
                        Frutas fr = new Frutas(c.getInt("id"),
                                c.getString("nombreplanta"),
                                c.getString("codigoPEAS"));
                        frutasList.add(fr);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

            } else {
                Log.e("JSON Data", "¿No ha recibido ningún dato desde el servidor!");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDialog.isShowing()) pDialog.dismiss();
            // This runs on the UI thread after the background step, and it is the point where
            // frutasList becomes the spinner's labels.
            populateSpinner();
        }
    }
}
