package com.prilario.common.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.FloatBuffer;

/**
 * Export a 3D model into an OBJ file.
 */
public class ObjExporter {

    Context mContext;
    String mModelName;
    Uri mUserFolderUri;
    FloatBuffer[] mVertices;
    FloatBuffer[] mTexCoords;
    FloatBuffer[] mNormals;
    Bitmap mBitmap;

    ExportProgressBarCallback mExportProgressBarCallback;

    /**
     * Prepare for obj file export.
     *
     * @param context   Context of the application.
     * @param modelName The name of the model.
     * @param userFolderUri Uri of user's top level custom export folder.
     * @param callback  Callback notified about the export progress.
     * @param vertices  A FloatBuffer array of vertices to be exported.
     * @param texCoords A FloatBuffer array of texture coordinates to be exported.
     * @param normals   A FloatBuffer array of vertex normals to be exported.
     * @param bitmap    The texture to be exported.
     */
    public ObjExporter(Context context, String modelName, Uri userFolderUri,
                       ExportProgressBarCallback callback, FloatBuffer[] vertices,
                       FloatBuffer[] texCoords, FloatBuffer[] normals, Bitmap bitmap) {
        mContext = context;
        mModelName = modelName;
        mUserFolderUri = userFolderUri;
        mVertices = vertices;
        mTexCoords = texCoords;
        mNormals = normals;
        mBitmap = bitmap;
        // Prepare a progress bar callback:
        mExportProgressBarCallback = callback;
    }

    /**
     * Export the model into an OBJ file.
     *
     * @return false when a document could not be opened or written; the export stops there.
     */
    public boolean export() {
        // The model gets its own subfolder, named after it, which holds the .obj, .mtl and .png
        // documents.
        DocumentFile outDirectory = DocumentFile.fromTreeUri(mContext, mUserFolderUri);
        outDirectory = outDirectory.createDirectory(mModelName);
        // Create root file structure:
        DocumentFile objFile = outDirectory.createFile("model/obj", mModelName + ".obj");
        try (ParcelFileDescriptor modelParcelFileDescriptor =
                     mContext.getContentResolver().openFileDescriptor(objFile.getUri(), "w");
             FileOutputStream objFileOutputStream =
                     new FileOutputStream(modelParcelFileDescriptor.getFileDescriptor())) {

            // The mtllib name must match the .mtl document created below.
            String objHeader = "mtllib " + mModelName + ".mtl" + "\n";
            objFileOutputStream.write(objHeader.getBytes());

            // The progress values are fixed milestones, not proportional to the amount of data
            // written.
            mExportProgressBarCallback.onExportProgressBarUpdated(5);

            // count is the number of "v" lines across all buffers, and it drives the face lines
            // written later.
            int count = 0;
            for (int i = 0; i < mVertices.length; i++) {
                // Each buffer must hold a multiple of 3 floats; otherwise get() throws
                // BufferUnderflowException, which the catches below do not handle. Writing starts
                // at 0, also after an export that failed partway and left the position there.
                mVertices[i].position(0);
                while (mVertices[i].hasRemaining()) {
                    String vLine = "v "
                            + mVertices[i].get() + " "
                            + mVertices[i].get() + " "
                            + mVertices[i].get()
                            + "\n";
                    objFileOutputStream.write(vLine.getBytes());
                    count++;
                }
                // Rewind after writing so the same buffers can be read again, for example to
                // render or export once more.
                mVertices[i].position(0);
            }

            mExportProgressBarCallback.onExportProgressBarUpdated(25);

            for (int i = 0; i < mTexCoords.length; i++) {
                // Texture coordinates are written with 2 floats per line.
                mTexCoords[i].position(0);
                while (mTexCoords[i].hasRemaining()) {
                    String vtLine = "vt "
                            + mTexCoords[i].get() + " "
                            + mTexCoords[i].get()
                            + "\n";
                    objFileOutputStream.write(vtLine.getBytes());
                }
                mTexCoords[i].position(0);
            }

            mExportProgressBarCallback.onExportProgressBarUpdated(45);

            for (int i = 0; i < mNormals.length; i++) {
                mNormals[i].position(0);
                while (mNormals[i].hasRemaining()) {
                    String vnLine = "vn "
                            + mNormals[i].get() + " "
                            + mNormals[i].get() + " "
                            + mNormals[i].get()
                            + "\n";
                    objFileOutputStream.write(vnLine.getBytes());
                }
                mNormals[i].position(0);
            }

            mExportProgressBarCallback.onExportProgressBarUpdated(65);

            // The usemtl name must equal the newmtl name written to the .mtl document.
            objFileOutputStream.write(("usemtl " + mModelName + "\n").getBytes());

            // Assuming that count is a multiple of 3.
            for (int i = 1; i < count + 1; i += 3) {
                // Every three consecutive vertices form one face. OBJ indices are 1-based, and the
                // same index is used for v, vt and vn, so the three lists must line up per vertex.
                // With count = 6 this writes "f 1/1/1 2/2/2 3/3/3" and "f 4/4/4 5/5/5 6/6/6".
                String fLine = "f "
                        + i + "/" + i + "/" + i + " "
                        + (i + 1) + "/" + (i + 1) + "/" + (i + 1) + " "
                        + (i + 2) + "/" + (i + 2) + "/" + (i + 2)
                        + "\n";
                objFileOutputStream.write(fLine.getBytes());
            }

            mExportProgressBarCallback.onExportProgressBarUpdated(85);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        DocumentFile mtlFile = outDirectory.createFile("model/mtl", mModelName + ".mtl");
        try (ParcelFileDescriptor mtlParcelFileDescriptor =
                     mContext.getContentResolver().openFileDescriptor(mtlFile.getUri(), "w");
             FileOutputStream mtlFileOutputStream =
                     new FileOutputStream(mtlParcelFileDescriptor.getFileDescriptor())) {

            mtlFileOutputStream.write(("newmtl " + mModelName + "\n").getBytes());
            mtlFileOutputStream.write("Ka 1.00 1.00 1.00\n".getBytes());
            mtlFileOutputStream.write("Kd 1.00 1.00 1.00\n".getBytes());
            mtlFileOutputStream.write("Ks 0.00 0.00 0.00\n".getBytes());
            mtlFileOutputStream.write("Ns 0.00\n".getBytes());
            mtlFileOutputStream.write("illum 2\n".getBytes());
            // The PNG document below is created with the bare model name and type image/png. These
            // texture references only resolve if that file is saved as "<name>.png".
            mtlFileOutputStream.write(("map_Ka " + mModelName + ".png\n").getBytes());
            mtlFileOutputStream.write(("map_Kd " + mModelName + ".png\n").getBytes());

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        DocumentFile pngFile = outDirectory.createFile("image/png", mModelName);
        try (ParcelFileDescriptor pngParcelFileDescriptor =
                     mContext.getContentResolver().openFileDescriptor(pngFile.getUri(), "w");
             FileOutputStream pngFileOutputStream =
                     new FileOutputStream(pngParcelFileDescriptor.getFileDescriptor())) {

            // PNG is lossless, so the quality value 100 has no effect on the output. compress
            // answers false, and throws nothing, when the stream fails.
            if (!mBitmap.compress(Bitmap.CompressFormat.PNG,100, pngFileOutputStream)) {
                return false;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // 100 is reported only once all three documents are written.
        mExportProgressBarCallback.onExportProgressBarUpdated(100);
        return true;
    }
}
