package in.valberen.app;

import android.view.View;

import java.io.File;

/**
 * kind is fixed at construction; values other than 0 and 1 all reach deleteBackup, and the
 * clicked view is passed along.
 */
public final class FileClickListener implements View.OnClickListener {
    public final int kind;
    public final File file;

    public FileClickListener(File file, int kind) {
        this.kind = kind;
        this.file = file;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                Adm.shareBackup(this.file, view);
                return;
            case 1:
                Adm.restoreBackup(this.file, view);
                return;
            default:
                Adm.deleteBackup(this.file, view);
                return;
        }
    }
}
