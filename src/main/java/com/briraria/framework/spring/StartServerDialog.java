/*
 * Progress dialog whose Cancel button ends the whole JVM instead of cancelling the running task.
 */
package com.briraria.framework.spring;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;

public class StartServerDialog extends ProgressMonitorDialog {

    public StartServerDialog(Shell parent) {
        super(parent);
    }

    protected void cancelPressed() {
    	System.exit(0);
    }
}
