/*
 * A probe renderer that reads the GL extension string when its surface is created and tells the
 * RenderCheck owner which compressed-texture family to use. determineGraphicSupport picks one type
 * code in a fixed priority: PVRTC, then ATITC, then DXT, else ETC. It passes that code with the
 * renderer name to launchGraphics. Drawing only clears the color and depth buffers.
 */
package com.dalritra.blade_global_gl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GraphicChooserRenderer implements GLSurfaceView.Renderer
{
    public GraphicChooserRenderer(RenderCheck activity,int width, int height)
    {
        this._activity = activity;
        this._width = width;
        this._height = height;
    }

    // 랜더러 설정을 위한 체크

    public void determineGraphicSupport(GL10 gl)
    {
       	String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
    	String renderer = gl.glGetString(GL10.GL_RENDERER);
    	UE3JavaApp.LogOut("extensions:"+extensions);
        boolean bSupportsPVRTC = extensions.indexOf("GL_IMG_texture_compression_pvrtc") >= 0;
        boolean bSupportsDXT = extensions.indexOf("GL_EXT_texture_compression_s3tc") >= 0;
        boolean bSupportsATITC = extensions.indexOf("GL_ATI_texture_compression_atitc") >= 0;
        boolean bSupportsETC = true;
        // ATITC also counts as supported when the AMD ATC extension is listed.
        bSupportsATITC |= extensions.indexOf("AMD_compressed_ATC_texture") >= 0;

        // Codes are 1 PVRTC, 2 ATITC, 4 DXT and 3 ETC. bSupportsETC is always true, so 0 is never
        // passed. A GPU listing both the s3tc and ATC extensions gets 2.
        int nRendererType = 0;
        
        if (bSupportsPVRTC)
        {
        	UE3JavaApp.LogOut("bSupportsPVRTC");
        	nRendererType = 1;
        }
        else if (bSupportsATITC)
        {
        	UE3JavaApp.LogOut("bSupportsATITC");
        	nRendererType = 2;
        }
        else if (bSupportsDXT)
        {
        	UE3JavaApp.LogOut("bSupportsDXT");
        	nRendererType = 4;
        }
        else if (bSupportsETC)
        {
        	UE3JavaApp.LogOut("bSupportsETC");
        	nRendererType = 3;
        }

        UE3JavaApp.LogOut("OpenGL renderer: "+renderer+". nRendererType: "+nRendererType);
        _activity.launchGraphics(nRendererType, renderer);
    }
    
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        // Runs on each surface creation, so launchGraphics can be called again if the surface is
        // recreated.
        determineGraphicSupport(gl);
    }

    public void onSurfaceChanged(GL10 gl, int w, int h)
    {
        gl.glViewport(0, 0, w, h);
    }

    public void onDrawFrame(GL10 gl)
    {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
    }

    final int _width;
    final int _height;
    RenderCheck _activity;
}
