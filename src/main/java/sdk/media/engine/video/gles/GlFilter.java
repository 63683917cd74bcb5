package sdk.media.engine.video.gles;

import android.opengl.GLES20;
import android.util.Log;

import java.util.LinkedList;

import app.audio2.MediaUtil;

/**
 * A GLES 2 program built from a vertex and a fragment shader, with the locations of the quad
 * attributes and the Y, U and V samplers. Tasks queued in runOnDraw are run by the drawing thread
 * after it binds the program.
 */
public class GlFilter {

    public static final String TAG = "GlFilter";

    public final String vertexShader;
    public final String fragmentShader;
    /**
     * Guarded by locking the list itself, as release() does, because tasks may be queued from
     * other threads.
     */
    public final LinkedList<Runnable> runOnDraw = new LinkedList<>();

    public int program = 0;
    /**
     * glGetAttribLocation and glGetUniformLocation give -1 for a name the program does not use, so
     * -1 can remain after initLocations.
     */
    public int attribPosition = -1;
    public int attribTextureCoordinate = -1;
    public int uniformTextureY = -1;
    public int uniformTextureU = -1;
    public int uniformTextureV = -1;
    public boolean singleTexture = false;
    public boolean ready = false;

    public GlFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /**
     * Builds the program on the current GL context, then reads the attribute and sampler
     * locations. Subclasses add their own uniforms after calling this.
     */
    public void initLocations() {
        // If the build fails, program is 0 and every lookup below gives -1.
        program = loadProgram(vertexShader, fragmentShader);
        attribPosition = GLES20.glGetAttribLocation(program, "position");
        attribTextureCoordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        uniformTextureY = GLES20.glGetUniformLocation(program, "SamplerY");
        uniformTextureU = GLES20.glGetUniformLocation(program, "SamplerU");
        uniformTextureV = GLES20.glGetUniformLocation(program, "SamplerV");
    }

    /**
     * Deletes the program; initLocations builds a new one.
     */
    public void release() {
        // Queued tasks are dropped, since their uniform locations belonged to the deleted program.
        ready = false;
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        synchronized (runOnDraw) {
            runOnDraw.clear();
        }
    }

    /**
     * Returns 0 when a shader does not compile or the program does not link. The shaders are
     * deleted once linked; the program keeps them.
     */
    public static int loadProgram(String vertexSource, String fragmentSource) {
        int vertex = MediaUtil.compileShader(vertexSource, GLES20.GL_VERTEX_SHADER);
        if (vertex == 0) {
            return 0;
        }
        int fragment = MediaUtil.compileShader(fragmentSource, GLES20.GL_FRAGMENT_SHADER);
        if (fragment == 0) {
            GLES20.glDeleteShader(vertex);
            return 0;
        }
        int prog = GLES20.glCreateProgram();
        GLES20.glAttachShader(prog, vertex);
        GLES20.glAttachShader(prog, fragment);
        GLES20.glLinkProgram(prog);
        int[] link = new int[1];
        GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, link, 0);
        // Deleting a shader that is attached only marks it for deletion. It is freed together with
        // the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        // On a failed link the program is deleted, so the only result the caller sees is 0.
        if (link[0] == 0) {
            Log.e(TAG, "program link failed: " + GLES20.glGetProgramInfoLog(prog));
            GLES20.glDeleteProgram(prog);
            return 0;
        }
        return prog;
    }
}
