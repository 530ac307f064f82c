/*
 * Resolves a spec string against a context URL into url. Specs containing file:, http: or mailto:
 * are used as given; others are appended to the context. Spaces become %20, except in file: URLs
 * where %20 becomes a space. A probe connection reverts to spaces when no content type comes back.
 * openStream then opens the resolved URL.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class UrlLoader
{
  URL url;

  UrlLoader (URL context,String spec) throws IOException
  {
    connectTo(context,spec);
  }

  UrlLoader (URL context,String basePath,String spec) throws IOException
  {
    if (basePath==null) basePath="";
    if (spec.indexOf("file:")!=-1 ||
        spec.indexOf("http:")!=-1 ||
        spec.indexOf("mailto:")!=-1)
      connectTo(context,spec);
    else
    {
      // Joins with exactly one slash: basePath "media" and spec "/a.jpg" give "media/a.jpg", which
      // is then resolved against context.
      if (!basePath.endsWith("/"))
        basePath=basePath+"/";
      if (spec.indexOf('/')==0)
        spec=spec.substring(1);
      connectTo(context,basePath+spec);
    }
  }

  public String toString()
  {
    return url.toString();
  }

  private void connectTo (URL context,String spec) throws IOException
  {
    String path=spec;
    if (path.indexOf("file:")==-1 &&
        path.indexOf("http:")==-1 &&
        path.indexOf("mailto:")==-1)
    {
      if (path.indexOf("/")==0)
        path=path.substring(1);
      if (context!=null)
        path=context.toString()+path;
      else
        throw new IOException("JURLSCv1:Error creating URL "+spec);
    }
    if (path.indexOf("file:")!=0)
      path=escapeSpaces(path);
    else
      path=unescapeSpaces(path);
    url=new URL(path);
    // Connection failures are swallowed, so url keeps the escaped form.
    try {
      URLConnection uConn=url.openConnection();
      uConn.connect();
      if (uConn.getContentType()==null)
      {
        path=unescapeSpaces(path);
        url=new URL(path);
      }
      uConn=null;
      System.gc();
    }
    catch (Exception e) {}
  }

  private String escapeSpaces(String spec)
  {
    String path;
    int ofs;
    path=spec;
    while (true)
    {
      // Replaces one space per pass until none are left, so "a b c" becomes "a%20b%20c".
      ofs=path.indexOf(' ');
      if (ofs==-1) return path;
      path=path.substring(0,ofs)+"%20"+
           path.substring(ofs+1);
    }
  }

  private String unescapeSpaces(String spec)
  {
    String path;
    int ofs;
    path=spec;
    while (true)
    {
      ofs=path.indexOf("%20");
      if (ofs==-1) return path;
      path=path.substring(0,ofs)+" "+
           path.substring(ofs+3);
    }
  }

  InputStream openStream() throws IOException
  {
    return url.openStream();
  }
}
