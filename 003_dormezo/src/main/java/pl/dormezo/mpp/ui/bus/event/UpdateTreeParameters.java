/*
 * Tells the tree how to react to a shown view: stay unchanged, follow a list of integer segments,
 * or follow a full path string. Each factory sets at most one of the two fields. isChanged looks
 * only at segments, and isPathChanged looks only at a non-blank fullPath, so createWithFullPath("
 * ") reports no change of either kind.
 */
package pl.dormezo.mpp.ui.bus.event;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UpdateTreeParameters
{
    private String fullPath;
    private List<Integer> segments;

    private UpdateTreeParameters()
    {}

    public static UpdateTreeParameters createUnchangedPath()
    {
        return new UpdateTreeParameters();
    }

    /**
     * The list is stored by reference; passing null gives the same result as createUnchangedPath.
     */
    public static UpdateTreeParameters createPath(List<Integer> segs)
    {
        UpdateTreeParameters params = new UpdateTreeParameters();
        params.segments = segs;

        return params;
    }

    public static UpdateTreeParameters createWithFullPath(String fullPath)
    {
        UpdateTreeParameters params = new UpdateTreeParameters();
        params.fullPath = fullPath;

        return params;
    }

    public boolean isChanged()
    {
        return segments != null;
    }

    public boolean isPathChanged()
    {
        return StringUtils.isNotBlank(fullPath);
    }

    public List<Integer> getSegments()
    {
        return segments;
    }

    public String getFullPath()
    {
        return fullPath;
    }

    @Override
    public String toString()
    {
        StringBuilder s = new StringBuilder();

        s.append("UpdateTreeParameters [segments=");

        // fullPath is never printed, so a full-path instance also shows as UNCHANGED.
        if (segments == null)
        {
            s.append("UNCHANGED");
        }
        else
        {
            s.append(segments);
        }

        s.append("]");

        return s.toString();
    }
}
