/*
 * Builds the two dialogs that copy the user's custom webcams and favorites to and from one
 * semicolon-separated file at a fixed path under external storage. Export writes a "MY WEBCAMS"
 * block of name;URL rows and a "FAVORITES" block of group;index rows, each chosen by a checkbox,
 * each led by a title line and a header row and closed by a blank line. Import reads that layout
 * back section by section, can clear the current data first, and stores each valid row through
 * WebcamStorage and FavoritesStore. Both report the outcome with an Analytics event and a toast.
 */
package com.syveria.android.worldwebcams.storage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.syveria.android.worldwebcams.Analytics;
import com.syveria.android.worldwebcams.Analytics.EventCategory;
import com.syveria.android.worldwebcams.FavoriteEntry;
import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Holds no state of its own. Each dialog keeps its inflated view and file location in final
 * locals, and the button listener reads them when clicked.
 */
public class ImportExportHelper {
   
    /**
     * Creates the dialog for an export action.
     * 
     * @param context Context
     * @return Dialog
     */
    public static Dialog createExportDialog(final Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        // Kept final so the positive button's listener can read the checkboxes at click time
        // rather than at creation.
        final View exportView = li.inflate(R.layout.export, null);
        TextView file = exportView.findViewById(R.id.file);
        // The storage root is read once, when the dialog is built, and reused by the click
        // handler.
        final File externalDir = Environment.getExternalStorageDirectory();
        
        // Starts with a separator so it can be shown to the user. Import also appends it directly
        // to the absolute root path.
        String relativePath = File.separatorChar + "WorldWebcams" + File.separatorChar 
                + "importExport" + File.separatorChar + "worldWebcams.csv";
        
        // The layout's text is used as a format pattern, and the relative path fills its
        // placeholder.
        file.setText(String.format(file.getText().toString(), relativePath));
        
        final Dialog exportDialog =  new AlertDialog.Builder(context).
                setTitle(R.string.export_title).
                setView(exportView).
                setPositiveButton(R.string.export_button, 
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                           // mkdir creates one level only, so the app directory is made before its
                           // child. If either call fails, the failure shows up when the FileWriter
                           // opens.
                           File appDir = new File(externalDir, "WorldWebcams");
                           if (!appDir.exists()) {
                               appDir.mkdir();
                           }
                           File importExportDir = new File(appDir, "importExport");
                           if (!importExportDir.exists()) {
                               importExportDir.mkdir();
                           }
                           
                           File file = new File(importExportDir, "worldWebcams.csv");
                           int count = 0;
                           boolean error = false;
                           FileWriter fileWriter = null;
                           try { 
                               // A previous export is moved aside to worldWebcams.bak, so the new
                               // file starts empty.
                               if (file.exists()) {
                                   // Backup the old file
                                   File bak = new File(importExportDir, "worldWebcams.bak");
                                   file.renameTo(bak);
                                   file = new File(importExportDir, "worldWebcams.csv");
                               }
                               
                               // Inside the try block, so a failure to create or open the file is
                               // caught and reported like any write error.
                               fileWriter = new FileWriter(file);
                               
                               if (((CheckBox)exportView.findViewById(R.id.checkBoxCustom)).isChecked()) {
                                   fileWriter.write("MY WEBCAMS");
                                   fileWriter.write('\n');
                                   fileWriter.write("Name;Address (URL)");
                                   fileWriter.write('\n');
                                   // Only the first custom group is exported, so import writes its
                                   // rows back into that same group.
                                   String [] names = WebcamStorage.getNames(WebcamStorage.getCustomGroups().get(0));
                                   String [] urls = WebcamStorage.getUrls(WebcamStorage.getCustomGroups().get(0));
                                   for (int i = 0; i < names.length; i++) {
                                       // Semicolons in names become commas, because import splits
                                       // each row at its first ';'. A URL containing ';' still
                                       // survives, since import keeps everything after that first
                                       // separator.
                                       fileWriter.write(names[i].replace(';', ',') + ";" + urls[i] + "\n");
                                       // Only custom webcam rows are counted. Favorites do not add
                                       // to the number logged on success.
                                       count++;
                                   }
                                   // The blank line ends the section. On import, indexOf(';')
                                   // returns -1 for it, which stops that section's loop.
                                   fileWriter.write('\n');
                               }
                               
                               if (((CheckBox)exportView.findViewById(R.id.checkBoxFavorites)).isChecked()) {
                                   fileWriter.write("FAVORITES");
                                   fileWriter.write('\n');
                                   fileWriter.write("Group;Index");
                                   fileWriter.write('\n');
                                   
                                   // Favorites are read by position from 0 to count-1, in the same
                                   // order FavoritesStore keeps them.
                                   int favoriteCount = FavoritesStore.getFavoriteCount();
                                   for (int i = 0; i < favoriteCount; i++) {
                                       FavoriteEntry entry = FavoritesStore.getFavorite(i);
                                       fileWriter.write(entry.getGroup() + ";" + entry.getGroupIndex() + "\n");
                                   }
                                   fileWriter.write('\n');
                               }
                            } catch (Throwable exception) {
                                // Throwable is caught so that any failure, including runtime
                                // exceptions, only marks the export as failed instead of escaping
                                // the click handler.
                                Log.e("ImportExportHelper", "Export error", exception);
                                Analytics.logCurrentThreadError(exception);
                                Analytics.logErrorDescription("export_" + exception.getClass().getName());
                                error = true;
                            } finally {
                                // Closing is attempted even after a failure. An error on close, such
                                // as the last write failing on a full storage, is a failure too.
                                try {
                                    if (fileWriter != null) {
                                        fileWriter.close();
                                    }
                                } catch (IOException closeError) {
                                    error = true;
                            }
                        }
                        
                        if (!error) {
                            // Export succeeded
                            Analytics.logEvent(EventCategory.ADMIN, "export", "success", (long)count);
                            Toast.makeText(WorldWebcamsActivity.getInstance(),
                                    R.string.export_success, Toast.LENGTH_LONG).show();
                            // Send eMail afterwards
                            if (((CheckBox)exportView.findViewById(R.id.checkBoxEmail)).isChecked()) {
                                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                // Exposes the file through a content URI whose authority is the
                                // package name plus ".provider", so the receiving mail app can
                                // read it.
                                Uri contentUri = FileProvider.getUriForFile(WorldWebcamsActivity.getInstance(), WorldWebcamsActivity.getInstance().getApplicationContext().getPackageName() + ".provider", file);
                                emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                emailIntent.setType("text/csv");
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "World Webcams data");
                                Activity activity = WorldWebcamsActivity.getInstance();
                                activity.startActivity(Intent.createChooser(emailIntent,
                                        activity.getResources().getString(R.string.export_email_title)));
                                
                            }
                            // Only reached when the export succeeded. On failure the dialog is not
                            // dismissed here.
                            dialog.dismiss();
                        } else {
                            // A failed export logs no count, only the "failure" label.
                            Analytics.logEvent(EventCategory.ADMIN, "export", "failure", null);
                            Toast.makeText(WorldWebcamsActivity.getInstance(), 
                                    R.string.export_failure, Toast.LENGTH_LONG).show();
                        }
                    }
                }).
                setNegativeButton(R.string.importExport_cancel_button,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel closes the dialog without touching any files.
                        dialog.cancel();
                    }
                }). 
                create();
        
        return exportDialog;
    }
    

    /**
     * Creates the dialog for an import action.
     * 
     * @param context Context
     * @return Dialog
     */
    public static Dialog createImportDialog(final Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        // Final so the click handler can read the import options when the button is pressed.
        final View importView = li.inflate(R.layout.imports, null);
        TextView file = importView.findViewById(R.id.file);
        final File externalDir = Environment.getExternalStorageDirectory();
        
        String relativePath = File.separatorChar + "WorldWebcams" + File.separatorChar 
                + "importExport" + File.separatorChar + "worldWebcams.csv";
        
        file.setText(String.format(file.getText().toString(), relativePath));
        // Joins the storage root with the relative path, which already starts with a separator.
        final String filePath = externalDir.getAbsolutePath() + relativePath;
        
        final Dialog importDialog = new AlertDialog.Builder(context).
                setTitle(R.string.import_title).
                setView(importView).
                setPositiveButton(R.string.import_button,
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        File csvFile = new File(filePath);
                        // A missing file changes nothing. The user only gets a toast, and the
                        // webcam list is not reloaded.
                        if (!csvFile.exists()) {
                            Log.e("ImportExportHelper", "Import error, file not found: " + filePath);
                            Analytics.logEvent(EventCategory.ERROR, "import", "File not found", null);
                            Toast.makeText(WorldWebcamsActivity.getInstance(), 
                                    R.string.import_no_file, Toast.LENGTH_LONG).show();
                        } else {
                            boolean error = false;
                            FileReader fileReader = null;
                            int count = 0;
                            try {
                                fileReader = new FileReader(csvFile);
                                BufferedReader reader = new BufferedReader(fileReader);
                                String line, group, indexText;
                                // All three options are read once, before any line of the file is
                                // parsed.
                                boolean importCustom = 
                                        ((CheckBox)importView.findViewById(R.id.checkBoxCustom)).isChecked();
                                boolean importFavorites = 
                                        ((CheckBox)importView.findViewById(R.id.checkBoxFavorites)).isChecked();
                                boolean overwrite = 
                                        ((CheckBox)importView.findViewById(R.id.checkBoxOverwrite)).isChecked();
                                // Clearing happens before reading, so a checked section is left
                                // empty even when the file lacks it.
                                if (overwrite) {
                                    // Remove the current contents
                                    if (importCustom) {
                                        WebcamStorage.clearCustomWebcams();
                                    }
                                    if (importFavorites) {
                                        FavoritesStore.clearFavorites();
                                    }
                                }
                                // The outer loop scans for section title lines and skips every
                                // other line.
                                while ((line = reader.readLine()) != null) {
                                    
                                    if (line.startsWith("MY WEBCAMS") && importCustom) {
                                        // New webcams are appended after the group's current
                                        // count. After an overwrite clear, that count is the
                                        // cleared group's size.
                                        int location = WebcamStorage.countWebcams(WebcamStorage.getCustomGroups().get(0));
                                        // The header row is read and discarded without being
                                        // checked.
                                        line = reader.readLine(); // Skip header row
                                        while ((line = reader.readLine()) != null) {
                                            int idx = line.indexOf(';');
                                            // An index of 0 or less ends the section: -1 for a
                                            // blank line or a title such as "FAVORITES", and 0 for
                                            // a row starting with ';'.
                                            if (idx <= 0) {
                                                break; // Start of a new section
                                            }
                                            String webCamName = line.substring(0, idx);
                                            String url = line.substring(idx + 1);
                                            // A row like "Cam;" has an empty URL. It is logged and
                                            // skipped, and location does not advance.
                                            if (url.length() <= 0) {
                                                // No URL, assume invalid entry
                                                Log.w("ImportExportHelper", "No URL given for: " + line);
                                                Analytics.logEvent(EventCategory.ERROR, 
                                                        "import", "no url: "+ line, null);
                                            } else {
                                                try {
                                                    if (url.toLowerCase().startsWith("www.")) {
                                                        // Add http to avoid errors
                                                        url = "http://" + url;
                                                    }
                                                    // Stored with type 99 at the next free position. If
                                                    // saveWebcam throws MalformedURLException, the row
                                                    // is skipped and location is not advanced.
                                                    WebcamStorage.saveWebcam(WebcamStorage.getCustomGroups().get(0), 
                                                            location, webCamName, url, 99 /* type: other */);
                                                    Analytics.logEvent(EventCategory.ADMIN, 
                                                            "importCustom", webCamName + " " + url, null);
                                                    location++;
                                                } catch (MalformedURLException e) {
                                                    Log.w("ImportExportHelper", "URL invalid for: " + line);
                                                    Analytics.logEvent(EventCategory.ERROR, 
                                                            "import", "url:" + url + " " + e.getClass().getName(), null);
                                                }
                                            }
                                        }
                                        // When custom webcams were replaced but favorites kept,
                                        // favorites in any "Custom" group whose index is at or
                                        // past the new count are removed.
                                        if (overwrite && !importFavorites) {
                                            // Delete custom favorites
                                            int size = FavoritesStore.getFavoriteCount();
                                            // The loop walks backwards because removeFavorite
                                            // shifts later entries down one place. With three
                                            // favorites, removing 2 before 0 leaves index 1
                                            // pointing to the same entry.
                                            for (int i = size - 1; i >= 0; i--) {
                                                FavoriteEntry fv = FavoritesStore.getFavorite(i);
                                                if (fv.getGroup().startsWith("Custom") 
                                                        && fv.getGroupIndex() >= location) {
                                                    FavoritesStore.removeFavorite(i);
                                                }
                                            }
                                        }
                                        // Counts the whole group after import, not just the added
                                        // rows. Two existing webcams plus three imported ones give
                                        // 5.
                                        count = location;
                                    }
                                    
                                    // The null check covers the custom loop reaching end of file.
                                    // Testing the same line here means the "FAVORITES" line that
                                    // ended the custom section is still recognised.
                                    if (line != null && line.startsWith("FAVORITES") && importFavorites) {
                                        line = reader.readLine(); // Skip header row
                                        while ((line = reader.readLine()) != null) {
                                            int idx = line.indexOf(';');
                                            // A blank line, or any line without a separator after
                                            // its first character, ends the favorites section.
                                            if (idx <= 0) {
                                                break; // Start of a new section
                                            }
                                            group = line.substring(0, idx);
                                            indexText = line.substring(idx + 1);
                                            try {
                                                // A non-numeric index such as "A;x" throws
                                                // NumberFormatException, which is logged and the row
                                                // is skipped.
                                                int groupIndex = Integer.parseInt(indexText);
                                                
                                                // Only indexes within the group's URL list are
                                                // accepted. addFavorite skips an entry already
                                                // stored, so importing the same file twice does not
                                                // repeat favorites.
                                                if (FavoritesStore.isValidFavorite(group, groupIndex)) {
                                                    FavoritesStore.addFavorite(group, groupIndex);
                                                } else {
                                                    Log.w("ImportExportHelper", "Favorite invalid: " + line);
                                                    Analytics.logEvent(EventCategory.ERROR, 
                                                            "import", "group:" + group + " groupIndex:" + indexText, null);
                                                }
                                            } catch (NumberFormatException e) {
                                                Log.w("ImportExportHelper", "Favorite index invalid for: " + line);
                                                Analytics.logEvent(EventCategory.ERROR, 
                                                        "import", "groupIndex:" + indexText + " " + e.getClass().getName(), null);
                                            }
                                        }

                                    }
                                }
                                
                                // Called only after an overwrite, since only that path clears or
                                // removes stored entries.
                                if (overwrite) {
                                    WorldWebcamsActivity.getInstance().resetDefaultIfRemoved();
                                }
                            } catch (Throwable exception) {
                                // Rows stored before the failure stay in storage, and the error
                                // only changes which toast and event are shown.
                                Log.e("ImportExportHelper", "Import error", exception);
                                Analytics.logCurrentThreadError(exception);
                                Analytics.logErrorDescription("import_" + exception.getClass().getName());
                                error = true;
                            } finally {
                                try {
                                    // Close errors are ignored because the file was only read.
                                    if (fileReader != null) {
                                        fileReader.close();
                                    }
                                } catch (IOException ignored) {
                                }
                            }
                            
                            // Reload runs after both success and failure, since a partial import
                            // may already have changed storage.
                            WorldWebcamsActivity.getInstance().reloadWebcams(false);
                            if (!error) {
                                // Import succeeded
                                Analytics.logEvent(EventCategory.ADMIN, "import", "success", (long)count);
                                Toast.makeText(WorldWebcamsActivity.getInstance(), 
                                        R.string.import_success, Toast.LENGTH_LONG).show();
                                // Only reached on success. A failed import leaves the dialog open
                                // here.
                                dialog.dismiss();
                            } else {
                                Analytics.logEvent(EventCategory.ADMIN, "import", "failure", null);
                                Toast.makeText(WorldWebcamsActivity.getInstance(), 
                                        R.string.import_failure, Toast.LENGTH_LONG).show();
                            }                        
                        }
                    }
                }).
                setNegativeButton(R.string.importExport_cancel_button, 
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel leaves storage untouched.
                        dialog.cancel();
                    }
                }). 
                create();
        
        return importDialog;
    }
    
}
