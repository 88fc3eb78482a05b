/*
 * Builds and drives an SWT view of a running migration. It shows a header with the version range
 * and a documentation link, a progress row, a list of files to be modified and a scrolling log.
 * createControls builds every widget once after injection; prepareToRunWithPlan resets them for a
 * new run; onProgressUpdate then applies each ProgressUpdate. Every widget change after
 * construction is deferred through UISynchronizeService.asyncExec. The stop, revert, change-log
 * and documentation controls run Runnables that the owner installs through the setters, and a
 * click does nothing while its handler is null.
 */
package com.evvania.katalon.migration.parts;

import static com.evvania.katalon.composer.components.util.ColorUtil.getWhiteBackgroundColor;
import static com.evvania.katalon.composer.components.util.ComponentBuilder.button;
import static com.evvania.katalon.composer.components.util.ComponentBuilder.gridContainer;
import static com.evvania.katalon.composer.components.util.ComponentBuilder.iconButton;
import static com.evvania.katalon.composer.components.util.ComponentBuilder.label;
import static com.evvania.katalon.composer.components.util.ComponentBuilder.styledText;

import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.migration.dialog.BetaBadge;
import com.evvania.katalon.migration.model.MigrationPlan;
import com.evvania.katalon.migration.model.ProgressUpdate;

import jakarta.annotation.PostConstruct;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ProgressBar;

public class MigrationProgressPart {

    private Composite headerComposite;

    private Label headerLabel;

    private StyledText migrationLogText;

    private Label modifiedFilesHeader;

    private StyledText modifiedFilesText;

    private Label progressPercentLabel;

    private Label progressNumberOfFilesLabel;

    private Composite progressGroupComposite;

    private ProgressBar progressBar;

    private Composite buttonsGroupComposite;

    private Runnable stopHandler;
    private Runnable viewChangeLogHandler;

    private Runnable revertHandler;

    private Runnable openDocumentationHandler;

    /**
     * Number of file names appended to the modified-files list. It is changed only inside
     * asyncExec runnables and reset to 0 by prepareToRunWithPlan, and it supplies the count shown
     * in modifiedFilesHeader.
     */
    private int nFilesModified = 0;

    @PostConstruct
    public void createControls(Composite parent) {

        Composite container = gridContainer(parent, 1, false)
                .background(getWhiteBackgroundColor())
                .margin(12, 16).build();

        // Two-column header: the left group takes the spare width and holds the title and badge,
        // and the right column holds the documentation link aligned right.
        headerComposite = gridContainer(container, 2, false).build();
        headerComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        Composite leftHeaderGroup = gridContainer(headerComposite, 2, false).build();
        leftHeaderGroup.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));

        headerLabel = label(leftHeaderGroup)
                .font(JFaceResources.getHeaderFont())
                .left()
                .fillHorizontal()
                .build();
        new BetaBadge(leftHeaderGroup);

        Link docLink = new Link(headerComposite, SWT.NONE);
        docLink.setText("<a>View migration documentation</a>");
        GridData docLinkLayoutData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        docLink.setLayoutData(docLinkLayoutData);

        docLink.addListener(SWT.Selection, e -> {
            if (openDocumentationHandler != null) {
                openDocumentationHandler.run();
            }
        });

        // Three columns: the percent label, then the bar-and-stop group and the post-run buttons
        // group, which share the row and are swapped by showProgressGroup and
        // showPostMigrationButtonsGroup.
        Composite progressComposite = gridContainer(container, 3, false).build();
        progressComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        progressPercentLabel = new Label(progressComposite, SWT.NONE);
        // The trailing spaces make the label wider at its first layout; the texts later set by
        // updateProgressInfo and the final statuses drop them.
        progressPercentLabel.setText("Progress: 0%    ");
        progressPercentLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        progressGroupComposite = gridContainer(progressComposite, 2, false).build();
        progressGroupComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        progressBar = new ProgressBar(progressGroupComposite, SWT.SMOOTH);
        progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
        progressBar.setMinimum(0);
        // The 0 to 100 range matches the rounded percent that updateProgressInfo passes to
        // setSelection.
        progressBar.setMaximum(100);

        // The stop button lives inside the bar's group, so it is hidden together with the bar once
        // a final status arrives.
        iconButton(progressGroupComposite, "stop_16.png", 24) //$NON-NLS-1$
            .onClick(e -> {
                if (stopHandler != null) {
                    stopHandler.run();
                }
            })
            .build();

        buttonsGroupComposite = gridContainer(progressComposite, 2, false).build();
        buttonsGroupComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        // Hidden until APPLIED, APPLY_FAILED or CANCELLED arrives, at which point
        // showPostMigrationButtonsGroup reveals it.
        buttonsGroupComposite.setVisible(false);

        button(buttonsGroupComposite, SWT.PUSH)
                .text("Revert")
                .right()
                .secondaryButton()
                .onClick((e) -> {
                    if (revertHandler != null) {
                        revertHandler.run();
                    }
                })
                .build();

        button(buttonsGroupComposite, SWT.PUSH)
                .text("View Change Log")
                .right()
                .primaryButton()
                .onClick(e -> {
                    if (viewChangeLogHandler != null) {
                        viewChangeLogHandler.run();
                    }
                })
                .build();

        // Stays empty until the first PERCENT_CHANGED, then shows processed versus total files.
        progressNumberOfFilesLabel = label(container).text("")
                .left()
                .fillHorizontal()
                .build();

        Composite mainComposite = gridContainer(container, 2, false).build();
        mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // The 300-pixel width hint without horizontal grab keeps the file list column from taking
        // extra width, which goes to the log column instead.
        Composite leftComposite = gridContainer(mainComposite, 1, false).margin(8).build();
        GridData filesCompositeData = new GridData(SWT.FILL, SWT.FILL, false, true);
        filesCompositeData.widthHint = 300;
        leftComposite.setLayoutData(filesCompositeData);

        modifiedFilesHeader = label(leftComposite)
                .text("Files to be modified")
                .font(JFaceResources.getBannerFont())
                .build();
        modifiedFilesHeader.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        Composite filesTextPadding = gridContainer(leftComposite, 1, false).fill().build();
        // Unlike the log below, the file list does not wrap, so long paths scroll horizontally.
        modifiedFilesText = styledText(filesTextPadding, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.READ_ONLY)
                .font(JFaceResources.getTextFont())
                .fill().build();
        modifiedFilesText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        modifiedFilesText.setMargins(8, 8, 8, 8);

        Composite rightComposite = gridContainer(mainComposite, 1, false).fill().margin(8).build();

        Label logHeader = label(rightComposite, SWT.NONE)
                .text("Migration Log")
                .font(JFaceResources.getBannerFont())
                .build();
        logHeader.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        Composite logPadding = gridContainer(rightComposite, 1, false).fill().build();
        migrationLogText = styledText(logPadding, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.READ_ONLY | SWT.WRAP)
                .font(JFaceResources.getTextFont())
                .fill().build();
        migrationLogText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        migrationLogText.setMargins(8, 8, 8, 8);
    }

    /**
     * Dispatches on the update's type and reads only its matching Optional; an empty Optional or
     * an unlisted type changes nothing.
     */
    public void onProgressUpdate(ProgressUpdate update) {
        switch (update.getType()) {
            case PERCENT_CHANGED: {
                // updateProgressInfo posts its own runnable, so this case needs no asyncExec here.
                update.getProgressInfo().ifPresent(progressInfo -> {
                    updateProgressInfo(progressInfo);
                });
                break;
            }
            case LOG_APPENDED: {
                update.getLogMessage().ifPresent(message -> {
                    UISynchronizeService.asyncExec(() -> {
                        // A newline goes before the message only when text already exists, so
                        // appending "A" then "B" yields "A\nB" with no leading blank line.
                        migrationLogText.append((migrationLogText.getText().isEmpty() ? "" : "\n") + message);
                        // Scroll to end
                        migrationLogText.setTopIndex(migrationLogText.getLineCount() - 1);
                    });
                });
                break;
            }
            case MODIFIED_FILE_APPENDED: {
                update.getModifiedFile().ifPresent(fileName -> {
                    UISynchronizeService.asyncExec(() -> {
                        // The count is raised in the same runnable that appends the name, so the
                        // header number matches the names listed since the last reset.
                        nFilesModified++;
                        modifiedFilesText.append((modifiedFilesText.getText().isEmpty() ? "" : "\n") + fileName);
                        // Scroll to end
                        modifiedFilesText.setTopIndex(modifiedFilesText.getLineCount() - 1);
                        // For example, after two names the header reads "Files to be modified (2
                        // files)".
                        modifiedFilesHeader.setText(String.format("Files to be modified (%s)", formatNumberOfFilesWithPlural(nFilesModified)));

                    });
                });
                break;
            }
            case MIGRATION_STATUS_CHANGED: {
                update.getMigrationStatus().ifPresent(newMigrationStatus -> {
                    UISynchronizeService.asyncExec(() -> {
                        // APPLIED and APPLY_FAILED retitle the list "Modified files" with the
                        // count, and CANCELLED keeps the old title. All three replace the bar with
                        // the Revert and View Change Log buttons; any other status changes
                        // nothing.
                        switch (newMigrationStatus) {
                            case APPLIED: {
                                progressPercentLabel.setText("✅ Migration Completed");
                                modifiedFilesHeader.setText(String.format("Modified files (%s)", formatNumberOfFilesWithPlural(nFilesModified)));
                                showPostMigrationButtonsGroup();
                                break;
                            }
                            case APPLY_FAILED: {
                                progressPercentLabel.setText("❌ Migration Failed");
                                modifiedFilesHeader.setText(String.format("Modified files (%s)", formatNumberOfFilesWithPlural(nFilesModified)));
                                showPostMigrationButtonsGroup();
                                break;
                            }
                            case CANCELLED: {
                                progressPercentLabel.setText("Migration stopped");
                                showPostMigrationButtonsGroup();
                                break;
                            }
                            default:
                        }
                    });
                });
                break;
            }
            default:
        }
    }

    /**
     * Resets the counter, header, both text areas, bar and percent label, and hides the post-run
     * buttons, so a second run starts from an empty view. The plan's versions are read inside the
     * runnable, so the plan must be non-null.
     */
    public void prepareToRunWithPlan(MigrationPlan plan) {
        UISynchronizeService.asyncExec(() -> {
            nFilesModified = 0;
            headerLabel.setText("Migrating from Studio " + plan.getFromVersion() + " to " + plan.getToVersion());
            // Relays out the header so the label is resized to fit the new text.
            headerComposite.layout(true, true);
            migrationLogText.setText(""); // Clear previous log
            modifiedFilesHeader.setText(String.format("Files to be modified (%s)", formatNumberOfFilesWithPlural(nFilesModified)));
            modifiedFilesText.setText("");

            showProgressGroup();
            progressBar.setSelection(0);
            progressBar.setVisible(true);
            progressPercentLabel.setText("Progress: 0%    ");

            // Hidden and laid out here as well as in showProgressGroup, which also hides it in its
            // own runnable.
            buttonsGroupComposite.setVisible(false);
            buttonsGroupComposite.getParent().layout(true, true); // Hide Revert button

        });
    }

    private String formatNumberOfFilesWithPlural(int nFiles) {
        // A count of 1 gives "1 file"; 0 and 2 give "0 files" and "2 files".
        return nFiles + " file" + (nFiles == 1 ? "" : "s");
    }

    private void updateProgressInfo(ProgressUpdate.ProgressInfo progressInfo) {
        UISynchronizeService.asyncExec(() -> {
            // Scales the fraction to 0 to 100 and rounds half up; 2 of 3 files gives 0.666… →
            // 66.67 → 67.
            int displayedPercent = (int) Math.round(progressInfo.getPercent() * 100);
            progressBar.setSelection(displayedPercent);
            progressPercentLabel.setText("Progress: " + displayedPercent + "%");
            // The counts are read when the runnable runs, not when the update was created, because
            // the ProgressInfo is shared by reference.
            progressNumberOfFilesLabel.setText(progressInfo.getnFilesProcessed() + " / " + progressInfo.getnTotalFiles() + " total file(s)");
        });
    }

    private void showProgressGroup() {
        UISynchronizeService.asyncExec(() -> {
            progressGroupComposite.setVisible(true);
            buttonsGroupComposite.setVisible(false);
            // Relays out the shared progress row so the swap of the two groups' visibility is
            // applied; a parentless group is simply skipped.
            Composite parent = progressGroupComposite.getParent();
            if (parent != null) {
                parent.layout(true, true);
            }
        });
    }

    /**
     * The counterpart of showProgressGroup; it is reached from each of the three final statuses in
     * onProgressUpdate.
     */
    private void showPostMigrationButtonsGroup() {
        UISynchronizeService.asyncExec(() -> {
            progressGroupComposite.setVisible(false);
            buttonsGroupComposite.setVisible(true);
            Composite parent = buttonsGroupComposite.getParent();
            if (parent != null) {
                parent.layout(true, true);
            }
        });
    }

    /**
     * Each click reads its handler field when it fires, so the handlers can be set or replaced at
     * any time after createControls.
     */
    public void setViewChangeLogHandler(Runnable handler) {
        viewChangeLogHandler = handler;
    }

    public void setRevertHandler(Runnable handler) {
        revertHandler = handler;
    }

    public void setOpenDocumentationHandler(Runnable handler) {
        openDocumentationHandler = handler;
    }

    public void setStopHandler(Runnable handler) {
        stopHandler = handler;
    }
}
