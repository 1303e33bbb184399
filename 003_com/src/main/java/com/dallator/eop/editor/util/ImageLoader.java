/*
 * Loads AWT images for editor components from class-relative resources, a base URL, handlers
 * registered in EditorSettings, or hex data embedded in the code. It can scale each image and
 * waits on a MediaTracker until the image has loaded. loadImageFromUrl and loadImage both funnel
 * into loadScaledImage. The fetch methods turn a string or URL into a positional List built by
 * fetchImageData, which first looks for a handler whose name matches the URL's origin and
 * otherwise reads the URL directly. Most failures are swallowed or only printed, so callers see
 * null entries rather than exceptions.
 */
package com.dallator.eop.editor.util;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.ResourceSource;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Holds only static methods and no fields, so calls share no state other than a MediaTracker that
 * a caller passes in.
 */
public class ImageLoader {

  /**
   * A malformed or null string makes the URL constructor throw; the exception is swallowed and the
   * base URL stays null. A null base URL disables loadScaledImage's URL fallback, so only
   * class-relative resources are tried.
   */
  public static Image loadImageFromUrl(Component component, String des,
                                       int maxWidth, int maxHeight, String baseUrl) {
    URL baseURL = null;
    try {
      baseURL = new URL(baseUrl);
    }
    catch (Exception ex) {
    }
    return loadScaledImage(component, des, maxWidth, maxHeight, baseURL);
  }

  /**
   * Tries up to three sources in order and keeps the first that yields an image. The first is the
   * name with a leading slash added (only when it lacks one), the second is the name as given,
   * both resolved through UrlResolver against the component's class. The third is des resolved
   * against baseURL. The result is then scaled if either bound is non-zero and waited for on a
   * tracker bound to component. Returns null when every source fails, because exceptions from the
   * lookups are swallowed.
   */
  public static Image loadScaledImage(Component component, String des, int maxWidth, int maxHeight, URL baseURL) {
    Image image = null;
    InputStream istream = null;
    BufferedInputStream in = null;
    try {
      // A relative name is tried first as an absolute resource, so "img/a.png" becomes
      // "/img/a.png". If that leaves istream null, the unchanged relative name is tried next.
      if (!des.startsWith("/")) {
        URL url = UrlResolver.resolveResource(component.getClass(), "/"+des, baseURL);
        istream = ImageUtil.openStreamQuietly(url, true);
      }
      // A name that already starts with "/" reaches only this branch, so it gets a single attempt
      // with the name as given.
      if (istream == null) {
        URL url = UrlResolver.resolveResource(component.getClass(), des, baseURL);
        istream = ImageUtil.openStreamQuietly(url, true);
      }
      if (istream != null) {
        try {
          // ImageIO.read returns null when no registered reader understands the data. In that case
          // image stays null and the base URL fallback below gets its turn.
          image = ImageIO.read(istream);
        }
        catch (SecurityException ex) {
          in = new BufferedInputStream(istream);
          // When ImageIO is refused with a SecurityException, the same stream is buffered and its
          // remaining bytes are handed to the toolkit, which decodes them lazily.
          image = Toolkit.getDefaultToolkit(). createImage(StreamUtil.readStreamBytes(in));
        }
      }
    }
    catch (Exception ex) {
    }
    finally {
      // Both the raw stream and its buffered wrapper are closed here; any error while closing is
      // ignored so it cannot replace the result.
      try {
        if (istream != null) {
          istream.close();
        }
        if (in != null) {
          in.close();
        }
      }
      catch (Exception ex) {
      }
    }
    URL url = null;
    if (image == null && baseURL != null) {
      try {
        url = new URL(baseURL, des);
        URLConnection conn = url.openConnection();
        // setDefaultUseCaches changes the default for URLConnections created afterwards, not just
        // this one, while setUseCaches affects only this connection.
        conn.setDefaultUseCaches(true);
        conn.setUseCaches(true);
        InputStream stream = conn.getInputStream();
        try {
          image = ImageIO.read(stream);
        }
        finally {
          stream.close();
        }
      }
      catch (SecurityException ex) {
        // Toolkit.getImage(URL) returns an image that loads asynchronously, so the MediaTracker
        // wait below is what completes it before returning.
        image = Toolkit.getDefaultToolkit().getImage(url);
      }
      catch (Exception ex) {
      }
    }
    // A zero bound is passed as -1, which getScaledInstance takes as keep the aspect ratio. For
    // example, maxWidth 0 and maxHeight 50 on a 200x100 image gives 100x50. If both bounds are
    // set, both are forced.
    if (maxWidth != 0 || maxHeight != 0) {
      if (image != null) {
        if (maxWidth == 0) {
          maxWidth = -1;
        }
        else if (maxHeight == 0) {
          maxHeight = -1;
        }
        // getScaledInstance returns a new image whose pixels are produced lazily, and it replaces
        // the original reference, so the caller only ever receives the scaled version.
        image = image.getScaledInstance(maxWidth, maxHeight, Image.SCALE_DEFAULT);
      }
    }
    if (image != null) {
      MediaTracker mt = null;
      try {
        // A fresh tracker is created for each call, and waitForAll blocks the calling thread until
        // the image is loaded or has failed. An interrupt just ends the wait early, and the image
        // is returned as it stands.
        mt = new MediaTracker(component);
        mt.addImage(image, 0);
        mt.waitForAll();
      }
      catch (InterruptedException ex1) {
      }
    }
    return image;
  }

    /**
     * Both bounds are 0, so loadScaledImage skips scaling and returns the image at its native
     * size.
     */
    public static Image loadImage(Component component, String name, URL baseURL) {
        return loadScaledImage(component, name, 0, 0, baseURL);
    }

  /**
   * The name must be non-null, because equals is called on it outside any try. "classic" selects
   * the first embedded string, and every other name, including unknown ones, selects the second.
   * The image is added to the caller's tracker under id 1, and waitForAll waits on every image
   * already registered with that tracker, not only this one.
   */
  public static Image loadThemeImage(MediaTracker mt, String name) {
    StringBuffer sb = null;;
    // image data is built as a hex string and decoded below
    if (name.equals("classic")) {
      sb = new StringBuffer("47494638396110001000f70000000000dededededede");
      // The data is a prefix, a run of '0' characters of fixed length, and a suffix. The run
      // length is part of the data, so changing either loop count changes the decoded bytes.
      for (int i = 0; i < 1518; i++) {
        sb.append("0");
      }
      sb.append("21f90401000002002c000000001000100000083d0001081c48b0a0400108132a547870a143840d1902701831614588131f52cc6871e0c28b02408ae4d871a3c98f24319e9488f222488d2f1f1a9c493020003b");
    }
    else {
      sb = new StringBuffer("47494638396110001000f70000083cba0a3dbc1042ba1244bf1346be1346bf1446bc1547bd1b4abe1b4bbe1c4bbe1d4cbf1e4dbf1e4ebf2050bf1f4fc11f50c01f51c12051c02055c42a5cc62e5cc52e5dc82b62ca2d60c83065ca376fce386fce3e78d34078d3407ed55a79c15e7cc2637fc24883d84a89d9508fdd5595df5896df6392db6194dd7895d360a1e465a8e770a0e19c9fae9da3b39ea1b29ea2b29fa4b4b0adb4b1afb4b4b0b2b5b2b3b5b2b6b6b2b5b6b3b68497c48a9bc4879fd6849ed98ba5df96a7d09eacd097afe099b2e59ab3e59ab7e89fb9e8a2aac2a2abc4adb6ccadb6cfa2b1d3a2b2d4a3b2d4a4b2d5a9badfadbcdfa7b9e0a9bae0abbce1acbce0acbce1aebfe192c1efafc0e1a9cbf0a5d2f4b3c9edbcc9e7bad7f3cecac7cecac8c6cbdacacdd9c3def6cddef5d5dae7d9dce8d4def4d5dff4c6e0f8cae4f8d2e2f6d3e7f8d7e6f8dae2f2dbe2f2dbe3f2d8e1f5d9e3f5dae4f6dee5f2dfe5f3dbe7f9ddeffbe0e4eee2e6efe8e5e3ebe8e3e2e8f3e0e8f7e2e8f5e3e8f5e3e9f4e5e9f5e6ebf7e7ecf6e1eaf8e3effbe4ebf8fffef4fffef5fffffeffffffffffff");
      for (int i = 0; i < 714; i++) {
        sb.append("0");
      }
      sb.append("21f90401000088002c00000000100010000008d60011091c18458b96280313269cb2e6d021405314267cc2e6109d3487fe509188684a9b4367b054b972a84fc48450e21c32b342d01c0f430cd59132708a9c43605498607142c3052084c4448cb2e7d09612235084c9822182811d78bc34d172480d09111d36047a23218182033fba20a18a86c3860c14e09461a0a0c1801c358a44e17388c8840710dc905980a0c007192d9474f473a887000783f4382000c2c68b931df318e2514148100b1f6ec048a2708a9d422900040881e331472b63eef8d03123c6128e02a77ce142c30564d84e8e1861223120003b");
    }
    // BigInteger.toByteArray gives the minimal two's-complement form. It would drop leading zero
    // bytes and add a zero byte ahead of a leading byte with its high bit set. Both strings here
    // begin with a non-zero byte whose high bit is clear, so the bytes come out one-for-one.
    BigInteger bi = new BigInteger(sb.toString(), 16);
    byte[] b = bi.toByteArray();
    // createImage(byte[]) decodes lazily, which is why the tracker wait follows before the image
    // is returned.
    Image image = Toolkit.getDefaultToolkit().createImage(b);
    mt.addImage(image, 1);
    try {
      mt.waitForAll();
    }
    catch (InterruptedException ex) {
    }
    return image;
  }

    /**
     * Follows the same steps as loadThemeImage with a single fixed string and no name to choose
     * by. It also registers under id 1 on the caller's tracker and waits for everything on it.
     */
    public static Image loadDefaultImage(MediaTracker mt) {
        // The hex is appended in fixed-width chunks only for layout; only their concatenation
        // matters to the parse below.
        StringBuffer sb = new StringBuffer();
        sb.append("4749463839612f013e00f700000000000505050909090d0d0d1111111515151919191d1d1d212121");
        sb.append("2525252929292d2d2d3232323535353939393d3d3d4040404545454949494d4d4d50505055555559");
        sb.append("59595d5d5d6161616565656868686e6e6e7171717575757878787a7a7a7c7c7c7e7e7e0032960233");
        sb.append("9602349704359704359805369806369807389908389909399a0a3a9a0c3b9a0c3c9b0e3d9c103f9c");
        sb.append("11409d12409d13419e14429e16449f18459f1845a01946a01a47a01b48a11c48a11d49a21d4aa21e");
        sb.append("4aa2204ba3204ca3224da4244fa42550a52952a62a54a72d56a82f58a93058a9325aaa345bab345c");
        sb.append("ab355dac375eac385fad3b62ae3c62ae3e64af3f65b04166b14368b14569b2486cb3496cb44d70b6");
        sb.append("4e71b64f72b65072b75274b75274b85476b85879ba597aba5a7abb5c7cbc5f7fbd607fbd6180bd65");
        sb.append("83bf6684c06a87c16b88c26c88c26e8ac3708cc4728dc4738ec57590c67691c67792c77892c77994");
        sb.append("c87a94c87d96c97f98ca8181818484848686868888888a8a8a8c8c8c8e8e8e909090929292949494");
        sb.append("9696969898989a9a9a9d9d9da1a1a1a5a5a5a8a8a8aaaaaaacacacaeaeaeb0b0b0b2b2b2b4b4b4b6");
        sb.append("b6b6b8b8b8babababcbcbcbebebe8199ca839bcc859dcc889fce89a0ce8aa1cf8ba2cf8ca2cf8da3");
        sb.append("d08ea4d091a6d192a8d294a9d396abd499add49db0d69eb1d69fb2d7a0b2d7a1b3d8a2b4d8a4b6d9");
        sb.append("a5b6daa6b7daa7b8daa8b9dbaabbdcabbcdcadbdddb1c0dfb3c2e0b4c2e0b6c4e0b9c6e1bbc8e3bc");
        sb.append("c9e3bdcae4becbe4c1c1c1c4c4c4c6c6c6cacacacccccccececed0d0d0d2d2d2d5d5d5d6d6d6d8d8");
        sb.append("d8dadadadcdcdcdededec0cbe4c1cde5c4cfe6c5d0e6c9d3e8c9d4e8cad4e9cdd6e9ced8ebd0d9eb");
        sb.append("d2dbecd3dcedd4dcedd6deeed9e0efdae1f0dce3f0dde4f1dee4f1dfe5f2e0e0e0e2e2e2e5e5e5e8");
        sb.append("e8e8eaeaeaecececeeeeeee0e6f2e2e8f3e4e8f3e5eaf4e9edf5e9edf6eaeef6ecf0f7eef1f8f0f0");
        sb.append("f0f2f2f2f4f4f4f6f6f6f0f3f8f1f4f9f2f5faf3f6faf4f6faf6f8fbf7f9fcf8f8f8fafafaf8f9fc");
        sb.append("f8fafcfafafcfbfcfdfcfcfcfcfdfefdfefefefefe2c000000002f013e000008fe00ff091c48b0a0");
        sb.append("c18308132a5cc8b0a1c38710234a9c48b1a2c58b18336adcc8b1a3c78f20438a1c59b09cac4d6ec2");
        sb.append("7499d2250c1b4db0b2f52349b3a6cd9b3873327cd78a4c0f1222820a1d2a62c48e30a9d4e95ccab4");
        sb.append("a9d3a70797957941b4aa55112cbe1c9b09b5abd7af60271e9b02f4aa59a2239cc8f217b6addbb750");
        sb.append("af71297bb6eed01156a6c1ddcbb7afc77da060d81d5c9505a57c7e132b5ebc109d9711842313ad52");
        sb.append("6e24ad29407e68fe31e515d77fe8d614d94c5a99c07ea194900ea285d9c0553f4221bc5585349028");
        sb.append("ab06d622bdd9089c7702e945e1fd83d4c0675c821087424fa03a37a389d3120886b8e64b02e5d931");
        sb.append("623d16638dd48efe481e3f14c8b390cb4e887021a33dd512af04d69b22a244fbfbed91090c0519c6");
        sb.append("fd1622bc40cd7e226067d0332e88d0c27d549190db3fb08880027e3200b5c53effd093047e2c88d0");
        sb.append("8940d908c602853220d19c3f5e8860028932c8225016edc550d47d930824860824c440627cdf5d04");
        sb.append("0d0fe40519940cb78074860898c433cf92f3f0b78540d09060c4384c5689e13e4b8c404b95f0a821");
        sb.append("428dff8452e0416e885087924cae2202150245f84595f36403440ada0457a5261e0a74890866c003");
        sb.append("e73ccdfda38d0b4060f3e73c1866b8643a22d4c02462e6b09043358726da2345cfec20e4a62fe8e7");
        sb.append("511722405390332844215032225ca1503e439c60d02cfe22a841a08105952182a7038d2342116d8a");
        sb.append("2086414f8860cd419ee4f90f1d2280a2d0342858e1103d22d85050362924a1cfa51c6103c4a6dcd2");
        sb.append("20cda7227461c6b8e30e61a640e8e070c216e49ab1463a03b13a42bbe35e11ebac07d98aab40baf2");
        sb.append("0aa10843d08b450942c043acb1b688104319ed56f219b3ce3604adb404e933c40857b49bc62a8861");
        sb.append("2b913a4d702bb210f072046a55237001dc3ffd6851950be2c46bee55b28639a641fa16d46faf578d");
        sb.append("8150b11ffea30e0d55316129c4cf466b9032dba215c6b51e3fd4cf91228bbcc56719813a0a325c5f");
        sb.append("32c211f30c64cd0a37a4c235d7c9d4237309679f8dc9bd36d34a50ce04edfc6f156d23330afe0c31");
        sb.append("546610d00446414bdbe70d84b4c44a1b04cf326dbf124409cd44fdd02bea552db26c1b812aaa40f8");
        sb.append("1831c22c032123c29309b1ea6a41b0d62c6625f98a804b41e2887044afbf16448508d51cb4a72702");
        sb.append("c521827109315b45d21433e4652b9237844ed396731b033999874a502a234cd171360b7ad2caf6dc");
        sb.append("b772ce3fa6bf0ab72d2408310af7b25c5b890853acd2fd8d64f41a45f7ad68e2020ddfef330bf7a4");
        sb.append("0841822d0239850892900afab562161842070d5c800903b6c26f03995841e2f10a0386220728d85c");
        sb.append("f214f206f2a860073708a1084748c212de4005572943f434f80f7c1c414b02f1471d4a709522850f");
        sb.append("7570cb471888a28378fce31cfe4ab08a0d72f72fab9c2068f3080251bc00b57948e12a4008db3f38");
        sb.append("8182abc0a22012248835aa883234586a8307d1866024a3045ad0e10c684ca31ad7c8c63328d1887a");
        sb.append("c9882ae800418120830e3cfac73e9031093af8f18f74c0861e3961078358830ede11483e6051873f");
        sb.append("5e021f027987290049074e40901a94f4232596c1957c6ce28f7590052423d88a4cd241131deb0733");
        sb.append("2861ca01558c0e9628483aec90493bd0026a6044081b24f3023a64831c676ca330d9f846ab88812d");
        sb.append("b94ca63217720ea211060ac72847398039cc6aa6b198554941cc96c9cd6e12683032b04436a439cd");
        sb.append("605a7398d8ac0a98bcc9ce5c46c12e23a84232c8294d6a9e139d67fe29022edbc94f6c69034067a9");
        sb.append("4127c441cf7a9af39ec4ac4b1cfbc9d0efa0c22e96282839ed89d0849e85130dcde862a876964d48");
        sb.append("d4a0156d633aab423a8df6251cbc80c430eed1ce24d8c5a31fa56848af5917218cd2a46f71071e0c");
        sb.append("4080020cc00191f0263dc6d8d18f9673a66b1c29514a50329cb6c51e16380021b8f18d5f64800086");
        sb.append("e8e635505817984a54a648552a5158f81545f8e1ac7ef80541bca1810cb83503c6c8652008f08b3b");
        sb.append("64400384d0290180e1905ca0f5af6805042388c152af2c832e66f16a41c13a53b10ec5456d890000");
        sb.append("260b004010841802a02c007801c67b24e003ff58c0033a408042d8a3011a70c80634cb5aca0ac001");
        sb.append("8728feec53683118c5d293b12175ac5050e116c952d6b203c1ac66393b907e1ce20fc8fd43311633");
        sb.append("8c00e822b41c0087023cf00f3c2840b60a596d6bb70b000bac032ab47da951715b51dd06057361f1");
        sb.append("ed64812b10e15296b802b90703349b88c5f42200c1082d010e908061fc231007604743b46b014418");
        sb.append("f8c0883044071440d90ad863b6b51def41c36a17f48245bd955deb0634c0610d6c8320f2a5ef62b8");
        sb.append("2180478456031770803bfec10106602d21dacd4342d81182004c96104fa94584633ae1c6da8515bd");
        sb.append("d52c7b191262cad6773110a8003f16d0815f0cc010dd38808c073cd92923841f1c98ec021edc9466");
        sb.append("d0b0ab1246aa1acd2b82e94456c80f29f2fe648fac985d10000f9220463f74b1080834201caaadf2");
        sb.append("42ba4100000440ad4dc9c60ac4cb6331d3b42ed1e0483fbad10b5dec621b2b66083fbac10b5df8e2");
        sb.append("1b02c1f09027cd8d4e7383cbf19daf913b52555de88218024ec8373ccd8d487ba3d1bf0047421261");
        sb.append("000674e00e16284004e29a67005839211098ec219c920f1910faab3dce6d5d4ea0948cd803111018");
        sb.append("806b1770076f24841f7596f6640b80816d687aad071880b807d00b81d803103bd5ac05f290873e60");
        sb.append("5722fc9004050a40d9001c4003f93d8804c63d0046ec82027d9eac0130b0dc8370230f1278000614");
        sb.append("11e95eff1a211698ec2040ec0e7714f61ede208631f08c1076708318dc68c744fe9c70ecc526bbbc");
        sb.append("7521c24d2dd20d097017000880c441eec1011bb716010940f340f83c5c81b0e3002f2700a825c28e");
        sb.append("0cd8bcb50370b741824dd90964b6b505786e4762cc100adc9820794840020ed18e3f34a0cff6c600");
        sb.append("310ad20b0c2020b30248c0068411112f81b9d08676635dbc90917088fae50390794104f1f2d60e99");
        sb.append("e7eff539d0b92b748ad8a3027daff28b999e780018a01b53d7b342dc917300047520590640081cb0");
        sb.append("dd02f8f71ff7c0c3d3593b0041bc5821ac28f96d4f8e50f37e222319606d000630fac922c0da0361");
        sb.append("07021aff5b82007eb2c4fd79d0870e113ff05e00b92808e31bbf81c8fb7a218dd836a6313f59b453");
        sb.append("000f78a0406637fec0e53b5096c97ad840e503108887942341458d2925dac0fef6bbfffdf06703f3");
        sb.append("ac3282615d041847ef2e2fb8210c10d41e04042109ac25001930087ef0007ee77b01077ce6160879");
        sb.append("60009a75017aa0077ef06e0eb10e10586f16200807c85a12c00f04b17c0020001720087bd000ac55");
        sb.append("00c47711549710c35079185010990773e5361090c0015cb60b68c7070dd70e77606303f0790d5105");
        sb.append("6f775bd7400ba890844ab8844cd8849f30055f7615d6821133d85dd815089a8500a9f60f7ac05a59");
        sb.append("656e56a77302f17b9b05627707006c46118cc05a13676eb1e75a903710cb27006ce60e88a75905a7");
        sb.append("112d4810fdd00edcf007836700792810991700f07510fe77088005c10fdad57c0e610a45584fcec0");
        sb.append("0a4d588995580a6ae04c67910918d10f95375942281094a759bb30106fa865203810bec05a7fb780");
        sb.append("6538106a868606610fbfe00bb6788bb8f80ba0f6019ae562be577b8e10829a450105310cac957c1b");
        sb.append("a15d07e000ccd88c0d9000a347002626839315010a010ef45600b85710db905907707a08a10e3890");
        sb.append("7ed3640db36089e8a884a7a0095962172d504714010e9a95002b78019a856302118693955a7ce88a");
        sb.append("add873b07886692810c5507b48c70d03117194c50106718643b67c775010f6908193358d7ac87b01");
        sb.append("e00087487d00a0070ab10b93250108710f28180083b810c89258d2340ecbb00ae9988ea220fe0600");
        sb.append("6517679011bda0593fd58ccd4891001091f9a8590f175a62f80f647888b13890ff50907d37000899");
        sb.append("699ad50706a18f3d298c94850705e1599a659119a15d0360005ef9955ee9001af0082b4888932508");
        sb.append("0a710893e58807a190c8d810e4a08955b109e4500db1f092e8780a934004919102d7901190c07b9a");
        sb.append("055a02818094c5074b37944569862256104a89774df90fcb879605718a00d0015439595609629f08");
        sb.append("005a89117b18119947990831089a99101a30598d001194601696900ca7400ab2399bb4599bb5190a");
        sb.append("59c04584b1061a119882395984f90f9c779889d97b3be78a46299006f198dcc59472a859a4698a9a");
        sb.append("8599cf599557d9999fc98292fe2711a3a9107cb09d06919a00500810f10e45701535e003eab99eec");
        sb.append("d99eeee903c6261938d05417a10b38f900f8999ffa899f6df80f13a0597bd0908a899c8c396a05f1");
        sb.append("0d1bd6610aca611cc07192a9597f60107738598a2810cbb799b0889d1c119a10d19d09c177cf8710");
        sb.append("e289940b410b5cd53c413202798411c6308f65891052c990053178eba58000196a8d5911130a00c1");
        sb.append("599d9305953e0a00181a5f1a9a8ce0d9a167a91084009c0981011529117280a242a2421b710fdae6");
        sb.append("6727a910f64859105010dc907fff18780199a3145185d64810ece08a6978a1d799951b7aa40fe1a1");
        sb.append("08e19b16901092f56712410f4428a592b104f2d0112e475916f06efef7f00735481021a0590170a8");
        sb.append("ffc08b037aa3a0878294557e1651088a5a8a03d1078a1a8a6cca996e6aa421ca9d499a10c295000d");
        sb.append("471018080003b08510510e46c0a784d10375d21196aa6ec3e00ef6d00ebd607506f09602a108ac85");
        sb.append("0086300cbee001f99761c709a9ff10a85a160ce1f05d13d10db5570084300cbf0002f9c70043d7a9");
        sb.append("19faa91719aaa239aa08d10fa2168c066108215911d63033b06a1635f02d1e610f9de96708b0003c");
        sb.append("4900924010dfe08a8917a60c481078b05d852711fd209e8df785413aa4a057a4df1a940e21a70801");
        sb.append("a208108aff000c4017008c6011d6c097ed6a153e40561ca10b06c95d16803555d8af362aa603b10d");
        sb.append("574afe59032b11dfc06089e760caa7590a8b9594959d16c1a1712aae08d10e4c57007a200ceb000c");
        sb.append("21107014908a15510eefd4b14371047f29128ac0afb2a7012287aa86d95af6f6a82a3b108570ac2f");
        sb.append("2b11dbb0007d5701ac6aa136dba639fba6e08aa400109d08b10d67c85a10206b18310f6880587c3a");
        sb.append("025fd06c23610c19d0b29315000fa0b3ffb00e1c20b80900090a59a3c9dab536d8004717b612b10e");
        sb.append("21406f8aaa0085a0b49929a46afba4a0eab00d01b109b10e1d20b8058007a77a11fde00a39d0ae33");
        sb.append("200ae01812ec10097f80071fb0078890a506010e8ab0071fc00790f060bec008c6cb08bc268a8f70");
        sb.append("bc8ce0a006610c9160bc8f30bb10e10e9187e00720800783d00b163810bbc0bc63c78792c0bcd3a7");
        sb.append("11c060bce12b11c160bc1fe610e1c008c0db078e70b51d810e6970a255730262300e4ed5bfde240d");
        sb.append("6150399b7202591039fe7bc0dd840d740024e481036de04a081cc1dcb40fc930074d9002cba6046e");
        sb.append("800bfb24c11ecc4df5f00cab80096fa00626ec0696900acce0431fdcc26d111000003b");
        // This uses the same conversion as loadThemeImage, so the same rule about the leading byte
        // applies to this string.
        BigInteger bi = new BigInteger(sb.toString(), 16);
        byte[] b = bi.toByteArray();
        Image image = Toolkit.getDefaultToolkit().createImage(b);
        mt.addImage(image, 1);
        try {
            mt.waitForAll();
        } catch (InterruptedException ex) {
        }
        return image;
    }

  /**
   * Returns null, not an empty list, when the string is not a valid URL. Otherwise it returns
   * three entries: the original image, the scaled image and the size as an Integer.
   */
  public static List fetchSizedImage(EditorSettings imageCache, String url, Component component, int reqWidth, int reqHeight) {
    URL ourl = null;
    try {
      ourl = new URL(url);
    }
    catch (MalformedURLException ex1) {
      return null;
    }
    return fetchSizedImageUrl(imageCache, ourl, component, reqWidth, reqHeight);
  }

  /**
   * Passing true makes fetchImageData add the size as a third entry in the list.
   */
  public static List fetchSizedImageUrl(EditorSettings imageCache, URL url, Component component, int reqWidth, int reqHeight) {
    return fetchImageData(true, imageCache, url, component, reqWidth, reqHeight);
  }

  /**
   * Always returns a list, never null. Exceptions are printed, and whatever was assigned before
   * the failure goes into the list, so entries may be null and size may stay 0. The size comes
   * from the handler's getSize or from the connection's content length, depending on which path
   * loaded the image.
   */
  private static List fetchImageData(boolean requestSize, EditorSettings imageCache, URL url, Component component, int reqWidth, int reqHeight) {
    Image scaledimage = null;
    Image image = null;
    int size = 0;
    try {
      String urlStart = url.getProtocol() + "://" + url.getHost() + ":" + url.getPort();
      ResourceSource ci = null;
      // Handlers are checked in the fixed order IMAGE, LOAD, OBJECT, and the first whose name
      // equals the origin wins. A missing handler is skipped by the null check before its name is
      // read.
      if (imageCache.getHandler("IMAGE") != null && urlStart.equals(imageCache.getHandler("IMAGE").getName())) {
        ci = imageCache.getHandler("IMAGE");
      }
      else if (imageCache.getHandler("LOAD") != null && urlStart.equals(imageCache.getHandler("LOAD").getName())) {
        ci = imageCache.getHandler("LOAD");
      }
      else if (imageCache.getHandler("OBJECT") != null && urlStart.equals(imageCache.getHandler("OBJECT").getName())) {
        ci = imageCache.getHandler("OBJECT");
      }
      // The tracker is bound to the caller's component. The original image gets id 0 and the
      // scaled one id 1, and waitForAll below waits for both.
      MediaTracker mt = new MediaTracker(component);
      if (ci != null) {
        // Matching uses only the origin, so the path is handed to the handler before getImage and
        // getSize are called.
        ci.setName(url.getPath());
        image = ci.getImage();
        if (requestSize) {
          size = ci.getSize();
        }
      }
      else {
        // With no matching handler, the URL is opened directly. An unreadable body leaves image
        // null via ImageIO.read, and that null skips scaling and waiting further down.
        URLConnection conn = UrlResolver.asUrl(url).openConnection();
        try {
          conn.setDefaultUseCaches(true);
          conn.setUseCaches(true);
          InputStream in = conn.getInputStream();
          try {
            image = ImageIO.read(in);
          }
          finally {
            in.close();
          }
        }
        catch (SecurityException ex) {
          // On a SecurityException the toolkit loads the URL itself. The connection object is
          // still kept, so the content length below is read from it on this path too.
          image = Toolkit.getDefaultToolkit().getImage(url);
        }
        if (requestSize) {
          // getContentLength returns -1 when the server gives no length, so the size entry can be
          // -1 here as well as 0 after a failure.
          size = conn.getContentLength();
        }
      }
      // Here a zero or negative request counts as unset, and the unset dimension is passed as -1,
      // which keeps the aspect ratio.
      if ( (reqWidth > 0 || reqHeight > 0) && image != null) {
        // For example, reqWidth 0 and reqHeight 40 on a 200x100 image become -1 and 40 and give
        // 80x40. Requests of 100 and 40 force a 100x40 image regardless of aspect.
        int maxWidth = reqWidth;
        int maxHeight = reqHeight;
        if (reqWidth <= 0) {
          maxWidth = -1;
        }
        else if (reqHeight <= 0) {
          maxHeight = -1;
        }
        scaledimage = image.getScaledInstance(maxWidth, maxHeight, Image.SCALE_DEFAULT);
        if (scaledimage != null) {
          // The scaled image is tracked under id 1, so the single waitForAll below also completes
          // its lazy scaling.
          mt.addImage(scaledimage, 1);
        }
      }
      else {
        // With no positive request, both list entries refer to the same Image object, so callers
        // must not treat them as separate copies.
        scaledimage = image;
      }
      // When image is null, scaledimage is null too, and nothing is tracked or waited for.
      if (image != null) {
        mt.addImage(image, 0);
        try {
          mt.waitForAll();
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    // Callers read the list by position: index 0 is the original image, index 1 the scaled image,
    // and index 2 the size, present only when requestSize is true.
    List list = new ArrayList();
    list.add(image);
    list.add(scaledimage);
    if (requestSize) {
      list.add(new Integer(size));
    }
    return list;
  }

  /**
   * Same as fetchSizedImage, including returning null for a malformed URL, but the list holds only
   * the two image entries.
   */
  public static List fetchImage(EditorSettings imageCache, String url, Component component, int reqWidth, int reqHeight) {
    URL ourl = null;
    try {
      ourl = new URL(url);
    }
    catch (MalformedURLException ex1) {
      return null;
    }
    return fetchImageUrl(imageCache, ourl, component, reqWidth, reqHeight);
  }

  public static List fetchImageUrl(EditorSettings imageCache, URL url, Component component, int reqWidth, int reqHeight) {
    // Passing false keeps the connection length and handler size from being read and leaves the
    // list at two entries.
    return fetchImageData(false, imageCache, url, component, reqWidth, reqHeight);
  }

}
