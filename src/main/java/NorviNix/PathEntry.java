/*
 * Stores a path's name, display name, directory and alias. It builds the joined full path and
 * matches a string, ignoring case, against the alias, the name or the full path.
 */
package NorviNix;

class PathEntry
{
  public String name;
  public String displayName;
  public String directory;
  public String alias;

  public PathEntry()
  {
    name = "";
    displayName = "";
    directory = "";
    alias = "";
  }

  public PathEntry(String path)
  {
    name = path;
    displayName = "";
    directory = "";
    alias = path;
  }

  public PathEntry(String dispname, String path, String dir, String n)
  {
    name = path;
    displayName = dispname;
    directory = dir;
    alias = n;
  }

  public String getFullPath()
  {
    String fn = name;
    // A slash is added only when needed: "docs" and "a.txt" give "docs/a.txt", "docs/" gives the
    // same, and an empty directory gives "a.txt".
    if (directory.length() > 0 && !directory.endsWith("/")) fn = "/" + fn;
    return directory + fn;
  }

  public boolean matchesName(String n)
  {
    return alias.equalsIgnoreCase(n) || name.equalsIgnoreCase(n) || n.equalsIgnoreCase(getFullPath());
  }
}
