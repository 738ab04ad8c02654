/*
 * Holds one file-browser row, with display strings for name, size and modification date plus a row
 * type. Rows sort with folders before files, then by case-insensitive name.
 */
package afzkl.development.mVideoPlayer.dataObjects;

import afzkl.development.mVideoPlayer.utils.VideoFileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FileRow implements Comparable<FileRow>
{
    public String date;
    public String name;
    public String size;
    
    public File file;
    
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_PARENT = 1;
    public static final int TYPE_SPACE  = 2;
    
    public int type = TYPE_NORMAL;
    
    /**
     * A null file leaves file, name, size and date null. The date is formatted day-month-year in
     * GMT, so 1 March 2020 shows as 01-03-2020.
     */
    public FileRow(File f, int t)
    {
        if (f != null)
        {
            file = f;
            name = f.getName();
            size = VideoFileUtils.fileSizeToString(f.length());
            Date d = new Date(f.lastModified());
            SimpleDateFormat s = new SimpleDateFormat();
            s.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            s.applyPattern("dd-MM-yyyy");
            date = s.format(d);
        }
        type = t;
    }

    @Override
    public int compareTo(FileRow another)
    {
        // Both rows need a non-null file for this comparison.
        if(file.isFile() && !another.file.isFile())
            return 1;
        else if(!file.isFile() && another.file.isFile())
            return -1;
        else
            return name.toLowerCase().compareTo(another.name.toLowerCase());
    }
}
