package jaltador.billion;

/**
 * Автоматически генерируемый файл. Не изменяйте его.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jaltador.billion";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.2.26";
  public static final int VERSION_CODE = 263;
}
