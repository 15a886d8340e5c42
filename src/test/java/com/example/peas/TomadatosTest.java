/*
 * Drives the Tomadatos activity through Robolectric the way the host opens it, against the
 * ServidorPeas backend run as a separate JDK process and reached through the peas.servidor
 * property. The server starts once per class, so readings saved by one test stay in its memory for
 * the others; tests that read hints use pumps no other test saves. AsyncTask work is queued in
 * tareas rather than run, and ejecutarTareas drains that queue with the main looper idled between
 * tasks. Pointing peas.servidor at a free port with no listener makes each call fail, which is how
 * tests reach the no-answer paths.
 */
package com.example.peas;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen as the host opens it (an Intent with "tetoma"), against the stand-in backend started
 * as its own process, as the README does, and pointed at with peas.servidor.
 */
@RunWith(RobolectricTestRunner.class)
public class TomadatosTest {
    /**
     * Shared by every test in the class; destroyed only in detenerServidor.
     */
    private static Process servidor;
    private static String direccion;
    /** The AsyncTasks' background work, run by the test so that each step is deterministic. */
    private final List<Runnable> tareas = new ArrayList<>();
    private Tomadatos pantalla;

    @BeforeClass
    public static void iniciarServidor() throws Exception {
        int puerto = puertoLibre();
        // Runs the server's source file with the java launcher of the JVM running the tests; the
        // relative path resolves against the working directory, so tests must run from the project
        // root.
        servidor = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/ServidorPeas.java", Integer.toString(puerto)).inheritIO().start();
        direccion = "http://localhost:" + puerto;
        // Polls up to 300 times at 100 ms, about 30 seconds, until a connection succeeds, since
        // the process needs time to compile and bind.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("localhost", puerto)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("ServidorPeas no responde en " + direccion);
    }

    @AfterClass
    public static void detenerServidor() {
        servidor.destroy();
    }

    @Before
    public void preparar() {
        // Set before each test because some tests overwrite it with a dead port.
        System.setProperty("peas.servidor", direccion);
        // Background work is added to tareas instead of executed, so nothing reaches the server
        // until a test calls ejecutarTareas.
        ShadowPausedAsyncTask.overrideExecutor(tareas::add);
    }

    @After
    public void limpiar() {
        // Cleared so later test classes calling ServiceHandler reach the host their URLs name.
        System.clearProperty("peas.servidor");
    }

    @Test
    public void abrirListaLasBombasDeSuTomaConElAvisoPrimero() {
        abrir("SUR");
        Spinner bombas = vista(R.id.spinnerbomba);
        // Three rows for SUR: the "Seleccione PEAS" row, which comes from the backend's list
        // response, plus the toma's two pumps.
        assertEquals(3, bombas.getCount());
        assertEquals("Seleccione PEAS", bombas.getItemAtPosition(0));
        assertEquals("PEAS S-1", bombas.getItemAtPosition(1));
        assertEquals("PEAS S-2", bombas.getItemAtPosition(2));
        Spinner niveles = vista(R.id.spinnernivel);
        assertEquals(4, niveles.getCount());
        assertEquals("Base", niveles.getItemAtPosition(0).toString());
    }

    @Test
    public void elegirBombaMuestraSusCamposYLecturasAnteriores() {
        abrir("NORTE");
        // Opening leaves position 0 selected, which is expected to give this prompt with the
        // reading fields hidden and without hints.
        assertEquals("Seleccione PEAS..", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, vista(R.id.txtLectura1).getVisibility());
        assertNull(this.<TextView>vista(R.id.txtLectura1).getHint());

        // Switched after the list loaded, so only the previous-readings call for pump 2 fails.
        System.setProperty("peas.servidor", "http://localhost:" + puertoLibre());
        elegirBomba(2);
        assertEquals("NO SE OBTUVIERON LECTURAS ANTERIORES", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, vista(R.id.btnRegistrar).getVisibility());

        System.setProperty("peas.servidor", direccion);
        elegirBomba(7);
        assertEquals(View.VISIBLE, vista(R.id.btnRegistrar).getVisibility());
        assertEquals("PEAS N-7 Seleccionado", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, vista(R.id.fecha).getVisibility());
        assertCampos(View.VISIBLE, View.VISIBLE, View.VISIBLE);
        assertHints("2000", "1800", "1600");

        // Pumps 7, 5 and 3 are expected to show three, two and one reading fields; hidden fields
        // carry hint "0".
        elegirBomba(5);
        assertCampos(View.VISIBLE, View.VISIBLE, View.INVISIBLE);
        assertHints("1500", "1490", "0");

        elegirBomba(3);
        assertCampos(View.VISIBLE, View.INVISIBLE, View.INVISIBLE);
        assertHints("560", "0", "0");
    }

    @Test
    public void moverLaBarraFijaNivelImagenYEtiquetaAunSinServidor() {
        System.setProperty("peas.servidor", "http://localhost:" + puertoLibre());
        abrir("NORTE");
        // With no server even the prompt row is absent, because that row arrives in the backend's
        // list.
        assertEquals(0, this.<Spinner>vista(R.id.spinnerbomba).getCount());
        // Each row is progress, expected level index and image; pairs sit on both sides of each
        // boundary, e.g. 22 still gives index 1 while 23 gives 2.
        int[][] bandas = {{2, 0, R.drawable.base}, {3, 1, R.drawable.bajo}, {22, 1, R.drawable.bajo},
                {23, 2, R.drawable.medio}, {62, 2, R.drawable.medio}, {63, 3, R.drawable.alto}};
        for (int[] banda : bandas) {
            this.<SeekBar>vista(R.id.seekBar2).setProgress(banda[0]);
            shadowOf(getMainLooper()).idle();
            assertEquals("Nivel: " + banda[0] + "%", this.<TextView>vista(R.id.textView15).getText().toString());
            assertEquals(banda[1], this.<Spinner>vista(R.id.spinnernivel).getSelectedItemPosition());
            assertEquals(banda[2], shadowOf(this.<ImageView>vista(R.id.imageView2).getDrawable()).getCreatedFromResId());
        }
        assertEquals("Alto", this.<Spinner>vista(R.id.spinnernivel).getSelectedItem().toString());
    }

    @Test
    public void registrarGuardaLaLecturaYLimpiaElFormulario() {
        abrir("NORTE");
        elegirBomba(8);
        this.<SeekBar>vista(R.id.seekBar2).setProgress(50);
        escribir("4110", "4220", "3930");
        this.<TextView>vista(R.id.editTextcmt).setText("sin novedad");
        vista(R.id.btnRegistrar).performClick();
        ejecutarTareas();

        assertTrue(ShadowToast.showedToast("Lectura registrada con Exito!!!!"));
        assertEquals("", this.<TextView>vista(R.id.txtLectura1).getText().toString());
        assertCampos(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
        assertEquals(View.INVISIBLE, vista(R.id.btnRegistrar).getVisibility());
        assertEquals(0, this.<SeekBar>vista(R.id.seekBar2).getProgress());
        // A count of 10 shows the pump list was loaded again after the save.
        assertEquals(10, this.<Spinner>vista(R.id.spinnerbomba).getCount());

        elegirBomba(8);
        // The backend keeps the saved readings as the pump's latest, so they come back as hints.
        assertHints("4110", "4220", "3930");
    }

    @Test
    public void registrarSeDetieneAnteCadaComprobacion() {
        abrir("NORTE");
        elegirBomba(9);
        View registrar = vista(R.id.btnRegistrar);

        registrar.performClick();
        assertEquals("PRIMERO DEBE INDICAR EL NIVEL DE POZO", ShadowToast.getTextOfLatestToast());

        this.<SeekBar>vista(R.id.seekBar2).setProgress(40);
        escribir("", "310", "320");
        // Reset so showedToast checks only the toasts of the next click.
        ShadowToast.reset();
        registrar.performClick();
        // An empty B1 is expected to raise two toasts, the field-specific one and then "FALTAN
        // LECTURAS", which is the latest.
        assertTrue(ShadowToast.showedToast("INGRESE LECTURA B1"));
        assertEquals("FALTAN LECTURAS", ShadowToast.getTextOfLatestToast());

        escribir("299", "310", "320");
        registrar.performClick();
        assertTrue(ShadowToast.showedToast("LA LECTURA INGRESADA EN B1 ES MENOR A LA LECTURA ANTERIOR"));

        escribir("349", "310", "320");
        registrar.performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("BOMBA 1"));

        escribir("348", "346", "320");
        registrar.performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("BOMBA 2"));

        // Checks that none of the rejected clicks queued an AsyncTask, so no save request was
        // made.
        assertTrue("nada se envía", tareas.isEmpty());
    }

    @Test
    public void registrarSinRespuestaDejaElFormulario() {
        abrir("NORTE");
        elegirBomba(1);
        this.<SeekBar>vista(R.id.seekBar2).setProgress(30);
        escribir("1210", "860", "");
        // Changed after pump 1's readings loaded, so only the save call fails.
        System.setProperty("peas.servidor", "http://localhost:" + puertoLibre());
        vista(R.id.btnRegistrar).performClick();
        ejecutarTareas();

        assertFalse(ShadowToast.showedToast("Lectura registrada con Exito!!!!"));
        assertEquals("1210", this.<TextView>vista(R.id.txtLectura1).getText().toString());
        assertEquals("860", this.<TextView>vista(R.id.txtLectura2).getText().toString());
        assertCampos(View.VISIBLE, View.VISIBLE, View.INVISIBLE);
        assertEquals(View.VISIBLE, vista(R.id.btnRegistrar).getVisibility());
        assertEquals(30, this.<SeekBar>vista(R.id.seekBar2).getProgress());
    }

    private void abrir(String tetoma) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Tomadatos.class).putExtra("tetoma", tetoma);
        // setup() runs the activity through create, start and resume before the queued loads are
        // run.
        pantalla = Robolectric.buildActivity(Tomadatos.class, intent).setup().get();
        ejecutarTareas();
    }

    private void elegirBomba(int posicion) {
        this.<Spinner>vista(R.id.spinnerbomba).setSelection(posicion);
        ejecutarTareas();
    }

    /**
     * The loop rereads tareas after each task, so tasks queued by a finished task's main-thread
     * callbacks also run in order.
     */
    private void ejecutarTareas() {
        shadowOf(getMainLooper()).idle();
        while (!tareas.isEmpty()) {
            tareas.remove(0).run();
            shadowOf(getMainLooper()).idle();
        }
    }

    private void escribir(String b1, String b2, String b3) {
        this.<TextView>vista(R.id.txtLectura1).setText(b1);
        this.<TextView>vista(R.id.txtLectura2).setText(b2);
        this.<TextView>vista(R.id.txtLectura3).setText(b3);
    }

    private void assertCampos(int b1, int b2, int b3) {
        assertEquals(b1, vista(R.id.txtLectura1).getVisibility());
        assertEquals(b2, vista(R.id.txtLectura2).getVisibility());
        assertEquals(b3, vista(R.id.txtLectura3).getVisibility());
    }

    private void assertHints(String b1, String b2, String b3) {
        // getHint() is null before any pump is chosen, so this helper applies only after a
        // selection.
        assertEquals(b1, this.<TextView>vista(R.id.txtLectura1).getHint().toString());
        assertEquals(b2, this.<TextView>vista(R.id.txtLectura2).getHint().toString());
        assertEquals(b3, this.<TextView>vista(R.id.txtLectura3).getHint().toString());
    }

    @SuppressWarnings("unchecked")
    private <V extends View> V vista(int id) {
        return (V) pantalla.findViewById(id);
    }

    private static int puertoLibre() {
        // Port 0 lets the system pick a free port, which is released when the socket closes, so
        // the number can be handed to the server or left unused as a dead address.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
