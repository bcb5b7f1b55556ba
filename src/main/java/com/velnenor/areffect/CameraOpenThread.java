/*
 * Runs camera lifecycle commands for Executor callers on one shared background thread, in the
 * order they were posted. Callers get the thread from acquire, which counts references, and post
 * work with the methods ending in 2. Each of those methods locks the queue, removes queued
 * commands that the new one replaces, appends the new one and wakes the thread. run takes the
 * oldest command and passes it to a handler, which calls the Executor. The cameraOpened flag,
 * guarded by stateLock, makes open, close and changeCamera do nothing when the camera is not in
 * the matching state, and each delete lowers the count until the loop ends.
 */
package com.velnenor.areffect;

import android.opengl.GLSurfaceView;

import java.util.ArrayList;

/**
 * スレッドを起動しているのでアンロード前に終了させること。
 */
final class CameraOpenThread extends Thread {

    /**
     * Shared by every caller while refCount is above zero; after the count reaches zero, the next
     * acquire replaces it with a new thread.
     */
    private static CameraOpenThread instance;
    private static int refCount;

    /**
     * Only a call that finds refCount at zero creates and starts a thread; later calls return the
     * same one. For example, three acquire calls start one thread and leave refCount at 3.
     */
    public static CameraOpenThread acquire() {
        synchronized (CameraOpenThread.class) {
            if (refCount == 0) {
                instance = new CameraOpenThread();
                instance.start();
            }
            refCount++;
            return instance;
        }
    }

    /**
     * Returns true while other holders remain: going from 2 to 1 returns true, and going from 1 to
     * 0 returns false. run calls this for each delete command and stops its loop on false.
     */
    public static boolean release() {
        synchronized (CameraOpenThread.class) {
            return --refCount > 0;
        }
    }

    /**
     * Callbacks run on the worker thread one at a time, so no two of them overlap.
     */
    public interface Executor {
        void create(Enum<?> initMode, String[] params);

        void setGlView(GLSurfaceView glView);

        void onCameraOpened();

        void open();

        void close();

        void changeCamera();

        void recreate(Enum<?> mode, String[] params, int cameraId, int requestedFeatures,
                boolean needOpen);

        void delete();
    }

    /**
     * The type selects the handler in run: 1 create, 2 setGlView, 3 open, 4 close, 5 changeCamera,
     * 6 recreate, 7 delete. The queue filters compare executor by reference to tell callers apart.
     */
    private static class Command {
        private final int type;
        private final Executor executor;

        public Command(int type, Executor executor) {
            this.type = type;
            this.executor = executor;
        }

        public int getType() {
            return type;
        }

        public Executor getExecutor() {
            return executor;
        }
    }

    private static class Create extends Command {
        private final Enum<?> mode;
        private final String[] params;

        public Create(Executor executor, Enum<?> mode, String[] params) {
            super(1, executor);
            this.mode = mode;
            this.params = params;
        }

        public Enum<?> getMode() {
            return mode;
        }

        public String[] getParams() {
            return params;
        }
    }

    private static class SetGlViewCommand extends Command {
        private final GLSurfaceView glView;

        public SetGlViewCommand(Executor executor, GLSurfaceView glView) {
            super(2, executor);
            this.glView = glView;
        }

        public GLSurfaceView getGlView() {
            return glView;
        }
    }

    /**
     * Type 6 command whose fields are passed unchanged to Executor.recreate.
     */
    private static class RecreateCommand extends Command {
        private final Enum<?> mode;
        private final String[] params;
        private final int cameraId;
        private final int requestedFeatures;

        public RecreateCommand(Executor executor, Enum<?> mode, String[] params,
                int cameraId, int requestedFeatures) {
            super(6, executor);
            this.mode = mode;
            this.params = params;
            this.cameraId = cameraId;
            this.requestedFeatures = requestedFeatures;
        }

        /**
         * Copies the fields of a saved recreate into a new command for the given executor; the
         * params array reference is shared, not copied. open2 uses this to queue a held recreate
         * again.
         */
        public RecreateCommand(Executor executor, RecreateCommand clone) {
            this(executor, clone.mode, clone.params, clone.cameraId, clone.requestedFeatures);
        }

        public Enum<?> getMode() {
            return mode;
        }

        public String[] getParams() {
            return params;
        }

        public int getCameraId() {
            return cameraId;
        }

        public int getRequestedFeatures() {
            return requestedFeatures;
        }
    }

    /**
     * FIFO queue and also the monitor that producers notify and run waits on; every access is
     * synchronized on it.
     */
    private final ArrayList<Command> commands;
    /**
     * A separate lock, so handlers can read and write cameraOpened while Executor calls run
     * without holding the queue lock.
     */
    private final Object stateLock;
    /**
     * The worker's view of whether the camera is open; it reflects only commands already handled,
     * not ones still queued.
     */
    private boolean cameraOpened;
    /**
     * A recreate that close2 removed for its own executor, kept so that the next open2 from that
     * executor can replay it. Read and written only under the commands lock.
     */
    private RecreateCommand pendingRecreate;

    private CameraOpenThread() {
        commands = new ArrayList<Command>();
        stateLock = new Object();
    }

    /**
     * Removes queued create, open, changeCamera and recreate commands from any executor, but keeps
     * set-view, close and delete commands. Any open posted before this call is lost, so it must be
     * posted again after it.
     */
    public void create2(Executor executor, Enum<?> initMode, String[] params) {
        synchronized (commands) {
            // Scans backward so that removing index i never shifts elements not yet visited.
            for (int i = commands.size() - 1; i >= 0; i--) {
                int type = commands.get(i).getType();
                if (type == 1 || type == 3 || type == 5 || type == 6) {
                    commands.remove(i);
                }
            }
            pendingRecreate = null;
            commands.add(new Create(executor, initMode, params));
            commands.notifyAll();
        }
    }

    /**
     * Keeps only the newest pending GL view: a queued type 2 from any executor is replaced.
     */
    public void setGlView2(Executor executor, GLSurfaceView glView) {
        synchronized (commands) {
            for (int i = commands.size() - 1; i >= 0; i--) {
                if (commands.get(i).getType() == 2) {
                    commands.remove(i);
                }
            }
            commands.add(new SetGlViewCommand(executor, glView));
            commands.notifyAll();
        }
    }

    /**
     * Removes queued opens and changeCameras, this executor's closes, and other executors'
     * recreates. For example, with [close(A), close(B)] queued, open2(A) leaves [close(B),
     * open(A)].
     */
    public void open2(Executor executor) {
        synchronized (commands) {
            for (int i = commands.size() - 1; i >= 0; i--) {
                Command command = commands.get(i);
                int type = command.getType();
                if (type == 3 || type == 5 ||
                        (type == 4 && executor == command.getExecutor()) ||
                        (type == 6 && executor != command.getExecutor())) {
                    commands.remove(i);
                }
            }
            // A held recreate is queued again only for the executor that posted it, ahead of the
            // new open so it runs first; a held recreate from another executor is dropped.
            if (pendingRecreate != null) {
                if (executor == pendingRecreate.getExecutor()) {
                    commands.add(new RecreateCommand(executor, pendingRecreate));
                }
                pendingRecreate = null;
            }
            commands.add(new Command(3, executor));
            commands.notifyAll();
        }
    }

    public void close2(Executor executor) {
        synchronized (commands) {
            for (int i = commands.size() - 1; i >= 0; i--) {
                Command command = commands.get(i);
                int type = command.getType();
                if (type == 3 || type == 5 ||
                        (type == 4 && executor == command.getExecutor())) {
                    commands.remove(i);
                } else if (type == 6) {
                    if (executor == command.getExecutor()) {
                        // 次のopenで再実行するため保持しておく
                        pendingRecreate = (RecreateCommand) command;
                    }
                    commands.remove(i);
                }
            }
            // The close is always queued; handleClose ignores it if the camera is not open when it
            // runs.
            commands.add(new Command(4, executor));
            commands.notifyAll();
        }
    }

    /**
     * Same filtering as close2, but queued recreates stay, so a pending recreate still runs before
     * the camera change.
     */
    public void changeCamera2(Executor executor) {
        synchronized (commands) {
            for (int i = commands.size() - 1; i >= 0; i--) {
                Command command = commands.get(i);
                int type = command.getType();
                if (type == 3 || type == 5 ||
                        (type == 4 && executor == command.getExecutor())) {
                    commands.remove(i);
                }
            }
            commands.add(new Command(5, executor));
            commands.notifyAll();
        }
    }

    /**
     * Every queued recreate is replaced by this one, and any held recreate is discarded. No open
     * is queued, because handleRecreate passes the previous open state to the Executor instead.
     */
    public void recreate2(Executor executor, Enum<?> mode,
            String[] params, int cameraId, int requestedFeatures) {
        RecreateCommand command = new RecreateCommand(executor, mode, params,
                cameraId, requestedFeatures);
        synchronized (commands) {
            for (int i = commands.size() - 1; i >= 0; i--) {
                Command command2 = commands.get(i);
                int type = command2.getType();
                if (type == 3 || type == 5 || type == 6
                        || (type == 4 && executor == command2.getExecutor())) {
                    commands.remove(i);
                }
            }
            pendingRecreate = null;
            commands.add(command);
            commands.notifyAll();
        }
    }

    /**
     * Keeps queued creates and closes, so a pending close still runs before the delete; views,
     * opens, camera changes and recreates are dropped.
     */
    public void delete2(Executor executor) {
        synchronized (commands) {
            for (int i = commands.size() - 1; i >= 0; i--) {
                int type = commands.get(i).getType();
                if (type == 2 || type == 3 || type == 5 || type == 6) {
                    commands.remove(i);
                }
            }
            pendingRecreate = null;
            commands.add(new Command(7, executor));
            commands.notifyAll();
        }
    }

    /**
     * Reports the state after the last handled command, so an open that is still queued reads as
     * false.
     */
    public boolean isCameraOpened() {
        synchronized (stateLock) {
            return cameraOpened;
        }
    }

    /**
     * The handler runs outside the commands lock, so callers can post new commands while an
     * Executor callback is in progress. An interrupt while waiting ends the thread without calling
     * release.
     */
    @Override
    public void run() {
        boolean running = true;
        while (running) {
            Command command;
            synchronized (commands) {
                while (commands.size() == 0) {
                    try {
                        commands.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Removing index 0 takes the oldest command first.
                command = commands.remove(0);
            }
            switch (command.getType()) {
            case 1:
                handleCreate((Create) command);
                break;
            case 2:
                handleSetGlView((SetGlViewCommand) command);
                break;
            case 3:
                handleOpen(command);
                break;
            case 4:
                handleClose(command);
                break;
            case 5:
                handleChangeCamera(command);
                break;
            case 6:
                handleRecreate((RecreateCommand) command);
                break;
            case 7:
                handleDelete(command);
                // The loop ends only when this delete releases the last reference.
                running = release();
                break;
            default:
                break;
            }
        }
    }

    private void handleCreate(Create command) {
        command.getExecutor().create(command.getMode(), command.getParams());
    }

    private void handleSetGlView(SetGlViewCommand command) {
        command.getExecutor().setGlView(command.getGlView());
    }

    /**
     * Calls open outside both locks, then marks the camera open. If any close, from any executor,
     * is already queued by then, onCameraOpened is skipped, because the camera will be closed
     * next.
     */
    private void handleOpen(Command command) {
        synchronized (stateLock) {
            if (cameraOpened) {
                return;
            }
        }
        command.getExecutor().open();
        boolean alreadyClosed = false;
        synchronized (stateLock) {
            cameraOpened = true;
        }
        synchronized (commands) {
            for (Command command2 : commands) {
                if (command2.getType() == 4) {
                    alreadyClosed = true;
                    break;
                }
            }
        }
        if (!alreadyClosed) {
            command.getExecutor().onCameraOpened();
        }
    }

    /**
     * The flag is cleared before close runs, so isCameraOpened already reads false during the
     * call.
     */
    private void handleClose(Command command) {
        synchronized (stateLock) {
            if (!cameraOpened) {
                return;
            }
            cameraOpened = false;
        }
        command.getExecutor().close();
    }

    /**
     * Ignored when the camera is closed; the open state is not changed.
     */
    private void handleChangeCamera(Command command) {
        synchronized (stateLock) {
            if (!cameraOpened) {
                return;
            }
        }
        command.getExecutor().changeCamera();
    }

    /**
     * Passes the previous open state as needOpen and keeps the flag false during the call.
     * Afterwards it restores the saved value, so the camera state is assumed to match what it was
     * before.
     */
    private void handleRecreate(RecreateCommand command) {
        boolean opened;
        synchronized (stateLock) {
            opened = cameraOpened;
            cameraOpened = false;
        }
        command.getExecutor().recreate(command.getMode(), command.getParams(),
                command.getCameraId(), command.getRequestedFeatures(), opened);
        synchronized (stateLock) {
            cameraOpened = opened;
        }
    }

    private void handleDelete(Command command) {
        command.getExecutor().delete();
    }
}
