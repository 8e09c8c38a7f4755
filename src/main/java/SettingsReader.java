public class SettingsReader
{
  private static int okKey;
  private static int backKey;

  /* Load key codes from /sys/keys.txt: the OK key on the first line, the back key on the second */

  public static void load()
  {
    TextLineReader.open("/sys/keys.txt");
    okKey   = Integer.parseInt(TextLineReader.readLine().trim());
    backKey = Integer.parseInt(TextLineReader.readLine().trim());
    TextLineReader.close();
  }

  public static int getOkKey()
  {
    return okKey;
  }

  public static int getBackKey()
  {
    return backKey;
  }
}
