package quavono.esosocial;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses name|options lines from the given stream into maps keyed "Name" and "Options".
 */
public class TradingCSVFile {
    InputStream tradinginputStream;

    public TradingCSVFile(InputStream inputStream) {
        this.tradinginputStream = inputStream;
    }

    public List read(){
        List<Map> resultList = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(tradinginputStream));

        try {
            String csvLine;
            while ((csvLine = reader.readLine()) != null) {
                // Blank lines, such as one left at the end of the file, hold no entry
                if (csvLine.trim().isEmpty()) {
                    continue;
                }
                Map object = new HashMap<>();
                if (csvLine != null) {
                    // Each line holds "name|options"
                    String delims = "[|]";
                    // The class [|] matches a literal pipe, whereas a bare "|" regex would split
                    // between every character.
                    // The limit -1 keeps an empty options part after the pipe.
                    String[] splitData = csvLine.split(delims, -1);
                    // Each line needs at least one pipe, and fields after the second are dropped.
                    object.put("Name", splitData[0].trim());
                    object.put("Options", splitData[1].trim());
                }
                resultList.add(object);
            }
        }
        catch (IOException ex) {
            throw new RuntimeException("Error in reading CSV file: " + ex);
        }
        finally {
            try {
                // The stream is closed even on failure, so a single instance can be read only
                // once.
                tradinginputStream.close();
            }
            catch (IOException e) {
                throw new RuntimeException("Error while closing input stream: " + e);
            }
        }
        return resultList;
    }
}
