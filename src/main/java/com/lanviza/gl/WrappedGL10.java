package com.lanviza.gl;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Passes every GL10 call to the wrapped GL10; subclasses override the calls they observe.
 */
public class WrappedGL10 implements GL10 {
    private final GL10 inner;

    public WrappedGL10(GL10 inner) {
        this.inner = inner;
    }

    public void glActiveTexture(int a0) { inner.glActiveTexture(a0); }
    public void glAlphaFunc(int a0, float a1) { inner.glAlphaFunc(a0, a1); }
    public void glAlphaFuncx(int a0, int a1) { inner.glAlphaFuncx(a0, a1); }
    public void glBindTexture(int a0, int a1) { inner.glBindTexture(a0, a1); }
    public void glBlendFunc(int a0, int a1) { inner.glBlendFunc(a0, a1); }
    public void glClear(int a0) { inner.glClear(a0); }
    public void glClearColor(float a0, float a1, float a2, float a3) { inner.glClearColor(a0, a1, a2, a3); }
    public void glClearColorx(int a0, int a1, int a2, int a3) { inner.glClearColorx(a0, a1, a2, a3); }
    public void glClearDepthf(float a0) { inner.glClearDepthf(a0); }
    public void glClearDepthx(int a0) { inner.glClearDepthx(a0); }
    public void glClearStencil(int a0) { inner.glClearStencil(a0); }
    public void glClientActiveTexture(int a0) { inner.glClientActiveTexture(a0); }
    public void glColor4f(float a0, float a1, float a2, float a3) { inner.glColor4f(a0, a1, a2, a3); }
    public void glColor4x(int a0, int a1, int a2, int a3) { inner.glColor4x(a0, a1, a2, a3); }
    public void glColorMask(boolean a0, boolean a1, boolean a2, boolean a3) { inner.glColorMask(a0, a1, a2, a3); }
    public void glColorPointer(int a0, int a1, int a2, Buffer a3) { inner.glColorPointer(a0, a1, a2, a3); }
    public void glCompressedTexImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, Buffer a7) { inner.glCompressedTexImage2D(a0, a1, a2, a3, a4, a5, a6, a7); }
    public void glCompressedTexSubImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, Buffer a8) { inner.glCompressedTexSubImage2D(a0, a1, a2, a3, a4, a5, a6, a7, a8); }
    public void glCopyTexImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7) { inner.glCopyTexImage2D(a0, a1, a2, a3, a4, a5, a6, a7); }
    public void glCopyTexSubImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7) { inner.glCopyTexSubImage2D(a0, a1, a2, a3, a4, a5, a6, a7); }
    public void glCullFace(int a0) { inner.glCullFace(a0); }
    public void glDeleteTextures(int a0, int[] a1, int a2) { inner.glDeleteTextures(a0, a1, a2); }
    public void glDeleteTextures(int a0, IntBuffer a1) { inner.glDeleteTextures(a0, a1); }
    public void glDepthFunc(int a0) { inner.glDepthFunc(a0); }
    public void glDepthMask(boolean a0) { inner.glDepthMask(a0); }
    public void glDepthRangef(float a0, float a1) { inner.glDepthRangef(a0, a1); }
    public void glDepthRangex(int a0, int a1) { inner.glDepthRangex(a0, a1); }
    public void glDisable(int a0) { inner.glDisable(a0); }
    public void glDisableClientState(int a0) { inner.glDisableClientState(a0); }
    public void glDrawArrays(int a0, int a1, int a2) { inner.glDrawArrays(a0, a1, a2); }
    public void glDrawElements(int a0, int a1, int a2, Buffer a3) { inner.glDrawElements(a0, a1, a2, a3); }
    public void glEnable(int a0) { inner.glEnable(a0); }
    public void glEnableClientState(int a0) { inner.glEnableClientState(a0); }
    public void glFinish() { inner.glFinish(); }
    public void glFlush() { inner.glFlush(); }
    public void glFogf(int a0, float a1) { inner.glFogf(a0, a1); }
    public void glFogfv(int a0, float[] a1, int a2) { inner.glFogfv(a0, a1, a2); }
    public void glFogfv(int a0, FloatBuffer a1) { inner.glFogfv(a0, a1); }
    public void glFogx(int a0, int a1) { inner.glFogx(a0, a1); }
    public void glFogxv(int a0, int[] a1, int a2) { inner.glFogxv(a0, a1, a2); }
    public void glFogxv(int a0, IntBuffer a1) { inner.glFogxv(a0, a1); }
    public void glFrontFace(int a0) { inner.glFrontFace(a0); }
    public void glFrustumf(float a0, float a1, float a2, float a3, float a4, float a5) { inner.glFrustumf(a0, a1, a2, a3, a4, a5); }
    public void glFrustumx(int a0, int a1, int a2, int a3, int a4, int a5) { inner.glFrustumx(a0, a1, a2, a3, a4, a5); }
    public void glGenTextures(int a0, int[] a1, int a2) { inner.glGenTextures(a0, a1, a2); }
    public void glGenTextures(int a0, IntBuffer a1) { inner.glGenTextures(a0, a1); }
    public int glGetError() { return inner.glGetError(); }
    public void glGetIntegerv(int a0, int[] a1, int a2) { inner.glGetIntegerv(a0, a1, a2); }
    public void glGetIntegerv(int a0, IntBuffer a1) { inner.glGetIntegerv(a0, a1); }
    public String glGetString(int a0) { return inner.glGetString(a0); }
    public void glHint(int a0, int a1) { inner.glHint(a0, a1); }
    public void glLightModelf(int a0, float a1) { inner.glLightModelf(a0, a1); }
    public void glLightModelfv(int a0, float[] a1, int a2) { inner.glLightModelfv(a0, a1, a2); }
    public void glLightModelfv(int a0, FloatBuffer a1) { inner.glLightModelfv(a0, a1); }
    public void glLightModelx(int a0, int a1) { inner.glLightModelx(a0, a1); }
    public void glLightModelxv(int a0, int[] a1, int a2) { inner.glLightModelxv(a0, a1, a2); }
    public void glLightModelxv(int a0, IntBuffer a1) { inner.glLightModelxv(a0, a1); }
    public void glLightf(int a0, int a1, float a2) { inner.glLightf(a0, a1, a2); }
    public void glLightfv(int a0, int a1, float[] a2, int a3) { inner.glLightfv(a0, a1, a2, a3); }
    public void glLightfv(int a0, int a1, FloatBuffer a2) { inner.glLightfv(a0, a1, a2); }
    public void glLightx(int a0, int a1, int a2) { inner.glLightx(a0, a1, a2); }
    public void glLightxv(int a0, int a1, int[] a2, int a3) { inner.glLightxv(a0, a1, a2, a3); }
    public void glLightxv(int a0, int a1, IntBuffer a2) { inner.glLightxv(a0, a1, a2); }
    public void glLineWidth(float a0) { inner.glLineWidth(a0); }
    public void glLineWidthx(int a0) { inner.glLineWidthx(a0); }
    public void glLoadIdentity() { inner.glLoadIdentity(); }
    public void glLoadMatrixf(float[] a0, int a1) { inner.glLoadMatrixf(a0, a1); }
    public void glLoadMatrixf(FloatBuffer a0) { inner.glLoadMatrixf(a0); }
    public void glLoadMatrixx(int[] a0, int a1) { inner.glLoadMatrixx(a0, a1); }
    public void glLoadMatrixx(IntBuffer a0) { inner.glLoadMatrixx(a0); }
    public void glLogicOp(int a0) { inner.glLogicOp(a0); }
    public void glMaterialf(int a0, int a1, float a2) { inner.glMaterialf(a0, a1, a2); }
    public void glMaterialfv(int a0, int a1, float[] a2, int a3) { inner.glMaterialfv(a0, a1, a2, a3); }
    public void glMaterialfv(int a0, int a1, FloatBuffer a2) { inner.glMaterialfv(a0, a1, a2); }
    public void glMaterialx(int a0, int a1, int a2) { inner.glMaterialx(a0, a1, a2); }
    public void glMaterialxv(int a0, int a1, int[] a2, int a3) { inner.glMaterialxv(a0, a1, a2, a3); }
    public void glMaterialxv(int a0, int a1, IntBuffer a2) { inner.glMaterialxv(a0, a1, a2); }
    public void glMatrixMode(int a0) { inner.glMatrixMode(a0); }
    public void glMultMatrixf(float[] a0, int a1) { inner.glMultMatrixf(a0, a1); }
    public void glMultMatrixf(FloatBuffer a0) { inner.glMultMatrixf(a0); }
    public void glMultMatrixx(int[] a0, int a1) { inner.glMultMatrixx(a0, a1); }
    public void glMultMatrixx(IntBuffer a0) { inner.glMultMatrixx(a0); }
    public void glMultiTexCoord4f(int a0, float a1, float a2, float a3, float a4) { inner.glMultiTexCoord4f(a0, a1, a2, a3, a4); }
    public void glMultiTexCoord4x(int a0, int a1, int a2, int a3, int a4) { inner.glMultiTexCoord4x(a0, a1, a2, a3, a4); }
    public void glNormal3f(float a0, float a1, float a2) { inner.glNormal3f(a0, a1, a2); }
    public void glNormal3x(int a0, int a1, int a2) { inner.glNormal3x(a0, a1, a2); }
    public void glNormalPointer(int a0, int a1, Buffer a2) { inner.glNormalPointer(a0, a1, a2); }
    public void glOrthof(float a0, float a1, float a2, float a3, float a4, float a5) { inner.glOrthof(a0, a1, a2, a3, a4, a5); }
    public void glOrthox(int a0, int a1, int a2, int a3, int a4, int a5) { inner.glOrthox(a0, a1, a2, a3, a4, a5); }
    public void glPixelStorei(int a0, int a1) { inner.glPixelStorei(a0, a1); }
    public void glPointSize(float a0) { inner.glPointSize(a0); }
    public void glPointSizex(int a0) { inner.glPointSizex(a0); }
    public void glPolygonOffset(float a0, float a1) { inner.glPolygonOffset(a0, a1); }
    public void glPolygonOffsetx(int a0, int a1) { inner.glPolygonOffsetx(a0, a1); }
    public void glPopMatrix() { inner.glPopMatrix(); }
    public void glPushMatrix() { inner.glPushMatrix(); }
    public void glReadPixels(int a0, int a1, int a2, int a3, int a4, int a5, Buffer a6) { inner.glReadPixels(a0, a1, a2, a3, a4, a5, a6); }
    public void glRotatef(float a0, float a1, float a2, float a3) { inner.glRotatef(a0, a1, a2, a3); }
    public void glRotatex(int a0, int a1, int a2, int a3) { inner.glRotatex(a0, a1, a2, a3); }
    public void glSampleCoverage(float a0, boolean a1) { inner.glSampleCoverage(a0, a1); }
    public void glSampleCoveragex(int a0, boolean a1) { inner.glSampleCoveragex(a0, a1); }
    public void glScalef(float a0, float a1, float a2) { inner.glScalef(a0, a1, a2); }
    public void glScalex(int a0, int a1, int a2) { inner.glScalex(a0, a1, a2); }
    public void glScissor(int a0, int a1, int a2, int a3) { inner.glScissor(a0, a1, a2, a3); }
    public void glShadeModel(int a0) { inner.glShadeModel(a0); }
    public void glStencilFunc(int a0, int a1, int a2) { inner.glStencilFunc(a0, a1, a2); }
    public void glStencilMask(int a0) { inner.glStencilMask(a0); }
    public void glStencilOp(int a0, int a1, int a2) { inner.glStencilOp(a0, a1, a2); }
    public void glTexCoordPointer(int a0, int a1, int a2, Buffer a3) { inner.glTexCoordPointer(a0, a1, a2, a3); }
    public void glTexEnvf(int a0, int a1, float a2) { inner.glTexEnvf(a0, a1, a2); }
    public void glTexEnvfv(int a0, int a1, float[] a2, int a3) { inner.glTexEnvfv(a0, a1, a2, a3); }
    public void glTexEnvfv(int a0, int a1, FloatBuffer a2) { inner.glTexEnvfv(a0, a1, a2); }
    public void glTexEnvx(int a0, int a1, int a2) { inner.glTexEnvx(a0, a1, a2); }
    public void glTexEnvxv(int a0, int a1, int[] a2, int a3) { inner.glTexEnvxv(a0, a1, a2, a3); }
    public void glTexEnvxv(int a0, int a1, IntBuffer a2) { inner.glTexEnvxv(a0, a1, a2); }
    public void glTexImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, Buffer a8) { inner.glTexImage2D(a0, a1, a2, a3, a4, a5, a6, a7, a8); }
    public void glTexParameterf(int a0, int a1, float a2) { inner.glTexParameterf(a0, a1, a2); }
    public void glTexParameterx(int a0, int a1, int a2) { inner.glTexParameterx(a0, a1, a2); }
    public void glTexSubImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, Buffer a8) { inner.glTexSubImage2D(a0, a1, a2, a3, a4, a5, a6, a7, a8); }
    public void glTranslatef(float a0, float a1, float a2) { inner.glTranslatef(a0, a1, a2); }
    public void glTranslatex(int a0, int a1, int a2) { inner.glTranslatex(a0, a1, a2); }
    public void glVertexPointer(int a0, int a1, int a2, Buffer a3) { inner.glVertexPointer(a0, a1, a2, a3); }
    public void glViewport(int a0, int a1, int a2, int a3) { inner.glViewport(a0, a1, a2, a3); }
}
