/*
 * Lazy holder for one ContractPanel whose class is given by name. build creates the panel by
 * reflection and adds it to this container. In threaded mode, build runs on AsyncPanel's executor
 * and releases initSemaphore when it finishes. getPanel returns the panel: it builds it on the
 * caller's thread when no background build is pending, and otherwise raises the builder thread's
 * priority and waits up to ten seconds.
 */
package seltevo.billing.module.contract;

import java.awt.GridLayout;
import java.lang.reflect.Constructor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

public class ContractPanelContainer extends JPanel {

    /**
     * Non-null only while a background build is pending. The builder sets it back to null after
     * releasing its single permit.
     */
    private volatile Semaphore initSemaphore = null;
    private volatile Thread initThread = null;
    private ContractEditor editor;
    private String className;
    private volatile ContractPanel panel;
    private boolean setDataAfterBuild;

    public ContractPanelContainer(final ContractEditor editor, final String className, boolean threaded, final int priority) {
        this(editor, className, threaded, priority, false);
    }

    public ContractPanelContainer(final ContractEditor editor, final String className,
            boolean threaded, final int priority, boolean setDataAfterBuild) {
        super(new GridLayout());

        // Priority matters only for threaded builds, so it is checked only then, and it must lie
        // between Thread.MIN_PRIORITY (1) and Thread.MAX_PRIORITY (10).
        assert !threaded || (priority >= Thread.MIN_PRIORITY && priority <= Thread.MAX_PRIORITY);

        this.editor = editor;
        this.className = className;
        this.setDataAfterBuild = setDataAfterBuild;

        if (threaded) {
            initSemaphore = new Semaphore(0);
            AsyncPanel.getExecutor().execute(new Runnable() {
                public void run() {
                    initThread = Thread.currentThread();
                    initThread.setPriority(priority);
                    // Without setDataAfterBuild, the build is held back 200 ms before it starts.
                    if (!setDataAfterBuild) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    build();
                    // Releasing before the fields are cleared lets a getPanel caller that has
                    // already copied the semaphore wake up.
                    initSemaphore.release();
                    initSemaphore = null;
                    initThread = null;
                }
            });
        }
    }

    /**
     * Prefers a constructor taking ContractEditor. Otherwise it uses the no-argument constructor
     * and calls init(editor) on the result. Any reflection error is printed and leaves panel as it
     * was, so nothing is added.
     */
    public void build() {
        try {
            Class<?> clazz = Class.forName(className);
            Constructor<?> constructor = null;

            try {
                constructor = clazz.getConstructor(new Class[] { ContractEditor.class });
            } catch (Exception e) {
            }

            if (constructor != null) {
                panel = (ContractPanel)constructor.newInstance(new Object[] { editor });
            } else {
                try {
                    constructor = clazz.getConstructor(new Class[] { });
                } catch (Exception e) {
                }

                panel = (ContractPanel)constructor.newInstance();
                panel.init(editor);
            }
            if (setDataAfterBuild) {
                panel.setData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (panel != null) {
            add(panel);
        }
    }

    public ContractPanel getPanel() {
        // The semaphore is copied to a local first because the builder thread may clear the field
        // at any moment.
        Semaphore semaphore = initSemaphore;
        if (panel == null) {
            if (semaphore != null) {
                try {
                    Thread thread = initThread;
                    if (thread != null) {
                        thread.setPriority(Thread.MAX_PRIORITY );
                    }
                    // If the build does not finish within 10 seconds, the exception is printed and
                    // the method returns whatever panel holds, which may be null.
                    if (!semaphore.tryAcquire(10, TimeUnit.SECONDS)) {
                        throw new RuntimeException();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                build();
            }
        }

        return panel;
    }

    public String getClassName() {
        return className;
    }
}
