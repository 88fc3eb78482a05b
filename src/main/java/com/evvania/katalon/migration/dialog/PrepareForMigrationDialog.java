package com.evvania.katalon.migration.dialog;

import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.components.util.ComponentUtil;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PrepareForMigrationDialog extends Dialog {

    private final String migrationGuideUrl;

    private Runnable startMigrationHandler;

    public PrepareForMigrationDialog(Shell parentShell, String migrationGuideUrl) {
        super(parentShell);
        this.migrationGuideUrl = migrationGuideUrl;
    }

    public void setStartMigrationHandler(Runnable handler) {
        this.startMigrationHandler = handler;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Prepare for migration");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        ComponentUtil.setMargin(container, 10, 10);
        ComponentBuilder.label(container, SWT.WRAP)
                .text("You're about to migrate your project scripts to the latest version. " +
                        "This may update or reformat your existing test scripts.\n" +
                        "\u26a0\ufe0f Do not edit project files during migration - any changes may be lost.\n" +
                        "We recommend:\n")
                .build();

        Composite recommend = ComponentBuilder.gridContainer(container, 1).fill().build();
        ComponentBuilder.link(recommend, SWT.WRAP)
                .text("\u2022 Review <a href=\"" + migrationGuideUrl + "\">the migration guide</a> to see what will change")
                        .build();
        ComponentBuilder.label(recommend, SWT.WRAP).text("\u2022 Back up your project as an extra precaution")
                        .build();
        ComponentBuilder.label(recommend, SWT.WRAP).text("\nDo you want to continue?").build();
        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
        Button startButton = createButton(parent, IDialogConstants.OK_ID, "Start Migration", true);

        startButton.addListener(SWT.Selection, e -> {
            if (startMigrationHandler != null) {
                startMigrationHandler.run();
            }
            close();
        });
    }

}
