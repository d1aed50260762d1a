package com.lanviza.gl;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Passes every GL10 call to the wrapped GL10; subclasses override the calls they observe.
 */
public class WrappedGL10 implements GL10 {
    /**
     * The only state. Every call goes to it unchanged, so a subclass sees the calls in the order
     * the renderer made them.
     */
    private final GL10 inner;

    /**
     * inner is never checked, so a null here shows up as a NullPointerException on the first GL
     * call, not here.
     */
    public WrappedGL10(GL10 inner) {
        this.inner = inner;
    }

    /**
     * Each call runs on the caller's thread. GL10 must be used on the thread that owns the GL
     * context, so a subclass that observes a call must forward it on that same thread and not
     * defer it.
     */
    public void glActiveTexture(int texture) { inner.glActiveTexture(texture); }
    public void glAlphaFunc(int func, float ref) { inner.glAlphaFunc(func, ref); }
    /**
     * Methods ending in x take GLfixed values, which are 16.16 fixed point. 1.0f is 65536
     * (0x10000) and 0.5f is 32768, so passing 1 means 1/65536.
     */
    public void glAlphaFuncx(int func, int ref) { inner.glAlphaFuncx(func, ref); }
    public void glBindTexture(int target, int texture) { inner.glBindTexture(target, texture); }
    public void glBlendFunc(int sfactor, int dfactor) { inner.glBlendFunc(sfactor, dfactor); }
    public void glClear(int mask) { inner.glClear(mask); }
    public void glClearColor(float red, float green, float blue, float alpha) { inner.glClearColor(red, green, blue, alpha); }
    /**
     * Fixed-point colour uses the same scale: 65536 is full intensity and 32768 is half.
     */
    public void glClearColorx(int red, int green, int blue, int alpha) { inner.glClearColorx(red, green, blue, alpha); }
    public void glClearDepthf(float depth) { inner.glClearDepthf(depth); }
    public void glClearDepthx(int depth) { inner.glClearDepthx(depth); }
    public void glClearStencil(int s) { inner.glClearStencil(s); }
    public void glClientActiveTexture(int texture) { inner.glClientActiveTexture(texture); }
    public void glColor4f(float red, float green, float blue, float alpha) { inner.glColor4f(red, green, blue, alpha); }
    public void glColor4x(int red, int green, int blue, int alpha) { inner.glColor4x(red, green, blue, alpha); }
    public void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) { inner.glColorMask(red, green, blue, alpha); }
    /**
     * GL keeps the pointer buffers and reads them at draw time, not now. The buffer must stay
     * unchanged and reachable until the draws that use it have run.
     */
    public void glColorPointer(int size, int type, int stride, Buffer pointer) { inner.glColorPointer(size, type, stride, pointer); }
    public void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, Buffer data) { inner.glCompressedTexImage2D(target, level, internalformat, width, height, border, imageSize, data); }
    public void glCompressedTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int imageSize, Buffer data) { inner.glCompressedTexSubImage2D(target, level, xoffset, yoffset, width, height, format, imageSize, data); }
    public void glCopyTexImage2D(int target, int level, int internalformat, int x, int y, int width, int height, int border) { inner.glCopyTexImage2D(target, level, internalformat, x, y, width, height, border); }
    public void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width, int height) { inner.glCopyTexSubImage2D(target, level, xoffset, yoffset, x, y, width, height); }
    public void glCullFace(int mode) { inner.glCullFace(mode); }
    /**
     * Array overloads use n ints starting at offset. IntBuffer overloads start at the buffer's
     * current position.
     */
    public void glDeleteTextures(int n, int[] textures, int offset) { inner.glDeleteTextures(n, textures, offset); }
    public void glDeleteTextures(int n, IntBuffer textures) { inner.glDeleteTextures(n, textures); }
    public void glDepthFunc(int func) { inner.glDepthFunc(func); }
    public void glDepthMask(boolean flag) { inner.glDepthMask(flag); }
    public void glDepthRangef(float near, float far) { inner.glDepthRangef(near, far); }
    public void glDepthRangex(int near, int far) { inner.glDepthRangex(near, far); }
    public void glDisable(int cap) { inner.glDisable(cap); }
    public void glDisableClientState(int array) { inner.glDisableClientState(array); }
    public void glDrawArrays(int mode, int first, int count) { inner.glDrawArrays(mode, first, count); }
    public void glDrawElements(int mode, int count, int type, Buffer indices) { inner.glDrawElements(mode, count, type, indices); }
    public void glEnable(int cap) { inner.glEnable(cap); }
    public void glEnableClientState(int array) { inner.glEnableClientState(array); }
    /**
     * glFinish blocks until all earlier commands have completed. glFlush only submits them.
     */
    public void glFinish() { inner.glFinish(); }
    public void glFlush() { inner.glFlush(); }
    public void glFogf(int pname, float param) { inner.glFogf(pname, param); }
    public void glFogfv(int pname, float[] params, int offset) { inner.glFogfv(pname, params, offset); }
    public void glFogfv(int pname, FloatBuffer params) { inner.glFogfv(pname, params); }
    public void glFogx(int pname, int param) { inner.glFogx(pname, param); }
    public void glFogxv(int pname, int[] params, int offset) { inner.glFogxv(pname, params, offset); }
    public void glFogxv(int pname, IntBuffer params) { inner.glFogxv(pname, params); }
    public void glFrontFace(int mode) { inner.glFrontFace(mode); }
    public void glFrustumf(float left, float right, float bottom, float top, float near, float far) { inner.glFrustumf(left, right, bottom, top, near, far); }
    public void glFrustumx(int left, int right, int bottom, int top, int near, int far) { inner.glFrustumx(left, right, bottom, top, near, far); }
    public void glGenTextures(int n, int[] textures, int offset) { inner.glGenTextures(n, textures, offset); }
    public void glGenTextures(int n, IntBuffer textures) { inner.glGenTextures(n, textures); }
    /**
     * Reading an error also clears it. A subclass that calls glGetError itself takes the error the
     * renderer would otherwise see.
     */
    public int glGetError() { return inner.glGetError(); }
    /**
     * Writes into params, so the array must have room from offset for every value that pname
     * returns.
     */
    public void glGetIntegerv(int pname, int[] params, int offset) { inner.glGetIntegerv(pname, params, offset); }
    public void glGetIntegerv(int pname, IntBuffer params) { inner.glGetIntegerv(pname, params); }
    public String glGetString(int name) { return inner.glGetString(name); }
    public void glHint(int target, int mode) { inner.glHint(target, mode); }
    public void glLightModelf(int pname, float param) { inner.glLightModelf(pname, param); }
    public void glLightModelfv(int pname, float[] params, int offset) { inner.glLightModelfv(pname, params, offset); }
    public void glLightModelfv(int pname, FloatBuffer params) { inner.glLightModelfv(pname, params); }
    public void glLightModelx(int pname, int param) { inner.glLightModelx(pname, param); }
    public void glLightModelxv(int pname, int[] params, int offset) { inner.glLightModelxv(pname, params, offset); }
    public void glLightModelxv(int pname, IntBuffer params) { inner.glLightModelxv(pname, params); }
    public void glLightf(int light, int pname, float param) { inner.glLightf(light, pname, param); }
    public void glLightfv(int light, int pname, float[] params, int offset) { inner.glLightfv(light, pname, params, offset); }
    public void glLightfv(int light, int pname, FloatBuffer params) { inner.glLightfv(light, pname, params); }
    public void glLightx(int light, int pname, int param) { inner.glLightx(light, pname, param); }
    public void glLightxv(int light, int pname, int[] params, int offset) { inner.glLightxv(light, pname, params, offset); }
    public void glLightxv(int light, int pname, IntBuffer params) { inner.glLightxv(light, pname, params); }
    public void glLineWidth(float width) { inner.glLineWidth(width); }
    public void glLineWidthx(int width) { inner.glLineWidthx(width); }
    public void glLoadIdentity() { inner.glLoadIdentity(); }
    /**
     * Matrices are 16 values in column-major order, read from offset or from the buffer's
     * position.
     */
    public void glLoadMatrixf(float[] m, int offset) { inner.glLoadMatrixf(m, offset); }
    public void glLoadMatrixf(FloatBuffer m) { inner.glLoadMatrixf(m); }
    public void glLoadMatrixx(int[] m, int offset) { inner.glLoadMatrixx(m, offset); }
    public void glLoadMatrixx(IntBuffer m) { inner.glLoadMatrixx(m); }
    public void glLogicOp(int opcode) { inner.glLogicOp(opcode); }
    public void glMaterialf(int face, int pname, float param) { inner.glMaterialf(face, pname, param); }
    public void glMaterialfv(int face, int pname, float[] params, int offset) { inner.glMaterialfv(face, pname, params, offset); }
    public void glMaterialfv(int face, int pname, FloatBuffer params) { inner.glMaterialfv(face, pname, params); }
    public void glMaterialx(int face, int pname, int param) { inner.glMaterialx(face, pname, param); }
    public void glMaterialxv(int face, int pname, int[] params, int offset) { inner.glMaterialxv(face, pname, params, offset); }
    public void glMaterialxv(int face, int pname, IntBuffer params) { inner.glMaterialxv(face, pname, params); }
    public void glMatrixMode(int mode) { inner.glMatrixMode(mode); }
    public void glMultMatrixf(float[] m, int offset) { inner.glMultMatrixf(m, offset); }
    public void glMultMatrixf(FloatBuffer m) { inner.glMultMatrixf(m); }
    public void glMultMatrixx(int[] m, int offset) { inner.glMultMatrixx(m, offset); }
    public void glMultMatrixx(IntBuffer m) { inner.glMultMatrixx(m); }
    public void glMultiTexCoord4f(int target, float s, float t, float r, float q) { inner.glMultiTexCoord4f(target, s, t, r, q); }
    public void glMultiTexCoord4x(int target, int s, int t, int r, int q) { inner.glMultiTexCoord4x(target, s, t, r, q); }
    public void glNormal3f(float nx, float ny, float nz) { inner.glNormal3f(nx, ny, nz); }
    public void glNormal3x(int nx, int ny, int nz) { inner.glNormal3x(nx, ny, nz); }
    public void glNormalPointer(int type, int stride, Buffer pointer) { inner.glNormalPointer(type, stride, pointer); }
    public void glOrthof(float left, float right, float bottom, float top, float near, float far) { inner.glOrthof(left, right, bottom, top, near, far); }
    public void glOrthox(int left, int right, int bottom, int top, int near, int far) { inner.glOrthox(left, right, bottom, top, near, far); }
    public void glPixelStorei(int pname, int param) { inner.glPixelStorei(pname, param); }
    public void glPointSize(float size) { inner.glPointSize(size); }
    public void glPointSizex(int size) { inner.glPointSizex(size); }
    public void glPolygonOffset(float factor, float units) { inner.glPolygonOffset(factor, units); }
    public void glPolygonOffsetx(int factor, int units) { inner.glPolygonOffsetx(factor, units); }
    /**
     * Push and pop must balance within each matrix mode. They are forwarded unchecked.
     */
    public void glPopMatrix() { inner.glPopMatrix(); }
    public void glPushMatrix() { inner.glPushMatrix(); }
    /**
     * Writes into pixels from the buffer's position. A 2x2 region as RGBA with UNSIGNED_BYTE takes
     * 2*2*4 = 16 bytes.
     */
    public void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) { inner.glReadPixels(x, y, width, height, format, type, pixels); }
    public void glRotatef(float angle, float x, float y, float z) { inner.glRotatef(angle, x, y, z); }
    public void glRotatex(int angle, int x, int y, int z) { inner.glRotatex(angle, x, y, z); }
    public void glSampleCoverage(float value, boolean invert) { inner.glSampleCoverage(value, invert); }
    public void glSampleCoveragex(int value, boolean invert) { inner.glSampleCoveragex(value, invert); }
    public void glScalef(float x, float y, float z) { inner.glScalef(x, y, z); }
    public void glScalex(int x, int y, int z) { inner.glScalex(x, y, z); }
    public void glScissor(int x, int y, int width, int height) { inner.glScissor(x, y, width, height); }
    public void glShadeModel(int mode) { inner.glShadeModel(mode); }
    public void glStencilFunc(int func, int ref, int mask) { inner.glStencilFunc(func, ref, mask); }
    public void glStencilMask(int mask) { inner.glStencilMask(mask); }
    public void glStencilOp(int fail, int zfail, int zpass) { inner.glStencilOp(fail, zfail, zpass); }
    public void glTexCoordPointer(int size, int type, int stride, Buffer pointer) { inner.glTexCoordPointer(size, type, stride, pointer); }
    public void glTexEnvf(int target, int pname, float param) { inner.glTexEnvf(target, pname, param); }
    public void glTexEnvfv(int target, int pname, float[] params, int offset) { inner.glTexEnvfv(target, pname, params, offset); }
    public void glTexEnvfv(int target, int pname, FloatBuffer params) { inner.glTexEnvfv(target, pname, params); }
    public void glTexEnvx(int target, int pname, int param) { inner.glTexEnvx(target, pname, param); }
    public void glTexEnvxv(int target, int pname, int[] params, int offset) { inner.glTexEnvxv(target, pname, params, offset); }
    public void glTexEnvxv(int target, int pname, IntBuffer params) { inner.glTexEnvxv(target, pname, params); }
    /**
     * A 64x64 RGBA texture with UNSIGNED_BYTE needs 64*64*4 = 16384 bytes in pixels.
     */
    public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) { inner.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels); }
    public void glTexParameterf(int target, int pname, float param) { inner.glTexParameterf(target, pname, param); }
    public void glTexParameterx(int target, int pname, int param) { inner.glTexParameterx(target, pname, param); }
    public void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels) { inner.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels); }
    public void glTranslatef(float x, float y, float z) { inner.glTranslatef(x, y, z); }
    public void glTranslatex(int x, int y, int z) { inner.glTranslatex(x, y, z); }
    public void glVertexPointer(int size, int type, int stride, Buffer pointer) { inner.glVertexPointer(size, type, stride, pointer); }
    public void glViewport(int x, int y, int width, int height) { inner.glViewport(x, y, width, height); }
}
