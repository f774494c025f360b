package jp.dalnodor.mikumikuphoto.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

import jp.dalnodor.mikumikuphoto.R;

/**
 * LazyLoader
 */
public class ImageLoader {
    private ImageCache imageCache = new ImageCache();
    /**
     * Weak keys let recycled views be collected. The entry always holds the id most recently asked
     * for, which the loader checks before displaying.
     */
    private Map<ImageView, Long> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, Long>());
    private PhotosQueue photosQueue;
    private PhotosLoader photoLoaderThread;
    private Context context;
    private final int stub_id = R.drawable.camera;

    public ImageLoader(Context context) {
        this.context = context;
        photosQueue = new PhotosQueue();
        photoLoaderThread = new PhotosLoader();
        // Lower priority keeps thumbnail loading from competing with the UI thread.
        photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
    }

    public void displayImage(Long id, ImageView imageView) {
        // This is recorded before the cache lookup so that a slower load still in flight for an
        // older id is not shown in this view.
        imageViews.put(imageView, id);

        Bitmap cachedBitmap = imageCache.get(id);

        if (cachedBitmap != null) {
            imageView.setImageBitmap(cachedBitmap);
        } else {
            queuePhoto(id, imageView);
            imageView.setImageResource(stub_id);
        }
    }

    private void queuePhoto(Long id, ImageView imageView) {
        // Earlier requests for this view are dropped, so only its latest id is loaded.
        photosQueue.clear(imageView);

        synchronized (photosQueue.queue) {
            photosQueue.queue.push(new QueueInfo(id, imageView));
            photosQueue.queue.notifyAll();
        }

        // The thread starts lazily on the first request. Once interrupted it is TERMINATED rather
        // than NEW, so it never restarts.
        if (photoLoaderThread.getState() == Thread.State.NEW) {
            photoLoaderThread.start();
        }
    }

    public void stopThread() {
        photoLoaderThread.interrupt();
    }

    /**
     * Imageのcacheを開放する
     */
    public void clearCache() {
        imageCache.clear();
    }

    // stores list of images to load
    private class PhotosQueue {
        /**
         * As a stack, the most recently requested image loads first.
         */
        private Stack<QueueInfo> queue = new Stack<QueueInfo>();

        // removes all instances of this imageView, under the lock the loader thread pops with
        public void clear(ImageView imageView) {
            synchronized (queue) {
                for (int i = 0; i < queue.size();) {
                    if (queue.get(i).imageView == imageView) {
                        queue.remove(i);
                    } else {
                        i++;
                    }
                }
            }
        }
    }

    // thread for loading thumbnails
    private class PhotosLoader extends Thread {
        public void run() {
            try {
                while (true) {
                    execute();
                    // allow thread to be interrupted
                    if (Thread.interrupted()) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                // allow thread to exit
            }
        }

        private void execute() throws InterruptedException {
            // The check is made under the lock, so a request queued after it cannot notify
            // before the wait.
            synchronized (photosQueue.queue) {
                if (photosQueue.queue.isEmpty()) {
                    // thread waits until there are images in the queue to be retrieved
                    photosQueue.queue.wait();
                }
            }

            // The size is checked again after waking, since the wait can return with nothing
            // queued.
            if (photosQueue.queue.size() != 0) {
                QueueInfo queueInfo;
                // takes the most recently queued element
                synchronized (photosQueue.queue) {
                    // a clear since the size check may have emptied it
                    if (photosQueue.queue.isEmpty()) {
                        return;
                    }
                    queueInfo = photosQueue.queue.pop();
                }

                Bitmap bmp = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), queueInfo.id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                // A null thumbnail is cached too and shows the stub.
                imageCache.put(queueInfo.id, bmp);

                Long tag = imageViews.get(queueInfo.imageView);
                // if imageView hasn't been reused for another image
                if (tag != null && tag.equals(queueInfo.id)) {
                    // Display image on UI thread
                    ((Activity) queueInfo.imageView.getContext()).
                        runOnUiThread(new BitmapDisplayer(bmp, queueInfo.imageView));
                }
            }
        }
    }

    // Used to display image on the UI thread
    private class BitmapDisplayer implements Runnable {
        private Bitmap bitmap;
        private ImageView imageView;

        public BitmapDisplayer(Bitmap bmp, ImageView imageView) {
            bitmap = bmp;
            this.imageView = imageView;
        }

        public void run() {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageResource(stub_id);
            }
        }
    }

    // class for storing image info in queue
    private class QueueInfo {
        public Long id;
        public ImageView imageView;

        public QueueInfo(Long id, ImageView imageView) {
            this.id = id;
            this.imageView = imageView;
        }
    }
}
