import com.tridium.webstart.service.DownloadServiceListener;

/**
 * Told of the progress of the downloads of the station's jars; reset before each one.
 */
interface DownloadListener
  extends DownloadServiceListener
{
  void reset();
}
