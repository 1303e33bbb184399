package com.dallator.eop.bean.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigInteger;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import com.dallator.eop.bean.core.Application;
import com.dallator.eop.bean.ui.dialogs.LicensePanel;
import com.dallator.eop.bean.ui.dialogs.Separator;
import com.dallator.eop.editor.model.EditorModel;

/***
 * A standard <I>about</I> dialog box. It is a modal dialog that shows the
 * logo, the version and license details and the copyright information for
 * everything that comes with edit-on.
 */
public class AboutDialog extends JDialog implements ActionListener, KeyListener
{
	/***
	 * The product name.
	 */
	protected String productName = null;
	/***
	 * The version.
	 */
	protected String versionText = null;
	/***
	 * The copyright text.
	 */
	protected String copyrightText = null;
	/***
	 * A reference to the bean.
	 */
	protected Application bean = null;
	/***
	 * The logo component.
	 */
	protected LogoComponent logo = null;
	/***
	 * The next free row in the text panel.
	 */
	int nextRow;
	/***
	 * The copyright information.
	 */
	StringBuffer notices = new StringBuffer();
	
	
	/***
	 * Loads the Logo GIF from a hex encoded byte array, returns it as an
	 * <CODE>Image</CODE>.
	 * 
	 * @param id The MediaTracker being used for synchronous loading.
	 * @return The loaded logo image.
	 */
	private Image loadLogoImage(MediaTracker id) {
		// THE GIF FILE, HEX ENCODED.
		String IMAGE = new String("4749463839612f013500f70000040204848284c4c2c444424414429ca4a2a4e4e2e43c62ac04329c6482bcd4d2d48ca2ccecf2f42422246462642452a47492cc4c72b49cb2dcb4c2dceceaecc4d2ecf4fafc141214949294545254b4b2b43432347472741c4aa46c8ac494aad42c5aacbccae4dce2f4446ab4ecf2fc7c9acc547abcccdaec043a9cacbadce4eaf40c0a0c8c8a8ccccacc4c4a4c1442a4acaaac6482c4dcdadc8ca2d42c2a2c6c6a6c2452acb4c2e41c1a1c9c9a9c5c5a5cbcbabc3c3a3c7c7a7cdce2ec3c62b4f4f6f47c96cc4c72bca4b6dcccd6ecfcfefc1c4ea46c8ec494aed4345eacbccee4dce6f4446eb4f4f6fc849ecc5c7ebcd4deec0c3e9ce4eef41446a46486c48ca6d42c56acb4c6e4040604848684c4c6c4444644a4a6a4e4e6e404369cd4d6d4f4f2f42426246466647c92cca4b2dceceeecccd2ecfcfafc141614949694545654b4b6b4343634747674345aacf4f2fc849acc5c7abcd4daec0c3a9cacbedc0c0e0c8c8e8ccccecc4c4e4cacaeacdcdedc2c2e2c6c6e6c2c52ac1c1e1c9c9e9c5c5e5c5476bcbcbebc3c3e3c7c7e7c3c66b4244ea4748ec49caed4c4cee4e4e6f44c6eb4eceef41c46a46c86c494a6d4bcc6e46f00001600000000001613f80000c3000012c00000a0780092030013010000590000f40000c2000012000000007ec30000090000e900c07700000000000000000000000000ff00deff00daff00e8ff0077ffa01bff9200ff1300ff00000047ff00d8ff00e8ff0077ff00fb1b00090000e90000770000148400c3f000121200000000460000d80013e80000770064001c0000c40000120000000000789200cd1300490000007e40fc2c0bc3e9e91277770016e22b000c8f00144cc00000011830c2c4c4121212000000006940010b0b00e9e900777784787bc1dbc4124c12000000607ce3fbdbff124cff00007f604660fbd8c412e8120077009514002bc300f8120077000018004036000bf800e9770077ff2c00ff9f00ff4c00ff0000c00000c200f012001300000007285d1ef6e2e9124377000000906000f0c41358120000000000600000c400001200000021f90400000000002c000000002f0135000708ff008b081c48b0a0c18308132a5cc8b0a1c38710234a9c48b1a2c58b18336adcc8b1a3c78f20438a1c49b2a4c9932853aa5cc9b2a5cb973063ca9c49b3a6cd9b3873eadcc9b3a7cf9f40830a1d4ab4a8d1a34893bef421608193430b867c01a2b4aa55a15f3c1841c0b52b57148b105d1d4bb666a2035ebaa65d8b60ad17020bcaca9d8b124882b45cf17addcbf541228b4d8034694230f09b266f060e267146b1c1c184059e694222b062c4402c0c7c03a4b2e622932b672e3258f06081a54fd35dbdd0c083b6b0f3c2664bdbcb078a47bce8f60241e093dd5ea29c3933a26df02145528c20e8a3c3da0e3e8a08016e85441137ba11382992e805f04745e844ffd98de04611436c7b074141de3aebf7054f10e0ab972ffd43129b785161e18c0f04162c310763fd09548121849d41871545dcb0dc4063c4d0d81931f41688586758308258a01511c376719430e1403f60d8a164422032a117500c371c7c300a64c07cb4a935db8d6c711517448c7871481010c4610369042410c418120834c114411c02c1130ca6b008411e04315093d245f0e3212f8440500c33141104084d8ea182406e40825004640c64481c479620428cf00101426c5ed5675f9e6d4d0011095e8c314620042c41da0b54fcc8e1158d8c71e413432a47a5950205e14111812c320604874ca1e6401f8ae9c68f109c79dd1508a538902225709a402374beff97c05e39ea496b6c697540954360782190051da8a948142a0476da0d490c54018337807018611024009991d221616c21494216419870a6d65889904526d02249a266ec125e2416eb5c72d498e703563cd0870df2ca6bc3bc7d3c505f020f013ad0233f08140370c2dd10b04044f4415a21bacd518408cee9d6c19c8118e7851b8c1491846e569c59c114df3538de6e290c24449ba401e7c511ebd215819e78d97005199cd6ec01a747707ac821ecc18602050f894bda6590a15618d148ff1a6ed24437d118684b3bd6f4d32d97e5035eb57aa002034338e9c1ce35837dc42173ec855fd5689355029e5c591102232470ede4dc3a87cdb36c5e7490f6de5625ff61a3174930c240dc6f9001b6d788cfddb35744f0edb85140a0c0f62224c00df7103ad3adf9ddb4dd16e31a3d6000f4e34811c1a7178b0c0e46dc5d4370f3e14ee64c365ffc9a7446196580e192036d0802c3200a38a447172635a1c7f1c87741754c6068b1c31dba170406f2c8ef6ad0f00751a0c7e810d1912357a9575e39e673bf2efbce3cd73825486a0000000c0215e0be0b2dadc1010b5b0c2203fd0c950100ff24c983fb06e83e3470207a2e31001e08b802401880202c20a0fbb030004114e40c2b6083416450870bc8402243385df8062737ba8d2d6c103842d9f6728090e8c07d5c10080cdcb7858170800d6c10804908b1832c64601040e04143ffc000801a964403ffb3831d30c0821eec01006c589e4aba8003003800063bf8430600e00704da01008058a21d02b0450060a020192c0823c280851d4c248493abdc1b2ef73acda5506792a34d0bd9e73ef815410f7fc8811b05b205f769c02469c84116f0770621f6ef7f2641220b0cf2c21cb8440c002840410460c18144300f05b9031ab0f041c9a4912085b40345e880abb68c9075773cc4f932778828f085092e8461425ce03e5096040c3c80811eb85083340cb1889104401636080035b8a4013860c8177d4910f9f18120a714481bc05811d34dce72e39b9b38c336b69eb1a5760e118018b680870010af2079d0c116002180f6bd4f2077708003ce58ff0441b0c17d0110c43b1702841ca8610b3af883f58af0070788410b3090a718ee40103d64600b03b06443fc0740810041015af8c2f228c0bd8190b4a25ab843190c22c04916840200c0834118a185e01de40c2015a94128b05230dce10e5234481df6c0904f1a84888e044d36e517c58ae8e76faf2441d7ec88be2dadd02b9e6b08261948cd2238408268d06511041853d0604182c66c4d18244883070aa406eef38304fd4811221a51203da8c300ebd083a7c1550b0401c329054103026ea1940241e2320b82c41e0416106705c005d23a9000e8d57d2be0c0422f30881eacc07d75a0ec413680858122649a07c1811fb0a9c122b460053830ed44fc569fd4ffc18d015c3b42ce742bcbb18d6d6792bb51e31af245f76d40ae0058412905204102fa718600c8805925a851853cb1b9ad2dc2569b7b81854684a30311a01a3400d10100200002612e07aa6946d2e0200c3910c00e7a808506504d920439c31a708086920e000b3dd08206cc5bdd1dc494bc79e0e57a07a2571cd8610769a8225d0d820100844103422b88510d42830b0c04831aec825c018111384075707053c10d86300444b058024380318b117197fae8ad2167b80000b0d0028170c07d242ec23601d0003d307480312c0274654a9a4202800bde3d888193ab43417c16003a2c025c0180068a6a20b26ba8885d099265c9f8219a0209039a0582072c8c4eff06a6250400c29c5800d4010778c6c167f7f005822051b43ca883f5ca2c101ad481203aa6a840f490cd83fc78c734c80021fa4c10d472f8d00359c10682c8450000d62257ab6ddc1870821b4ce00674b8c2a9573d810920425f7feb4d4398dbcc81f80f00682ea34b8bb0d67b2ad97d4c2e82930fb9683ed4e0d8c726844002e0be1a0c0410ee73e956d14b48f7fda122e04dc8020722e72c97010bd2450812ab2bc04867e0dc5bb80016943d1007ac60797f987342a08dc00b6ca020815e880cc84883c8b6018200e8ea403afce10c7e15035a0040522b2204bc3181014b5002ab4f4d87569b7a0209082e9ebca00887c49b8b03c0a8930140155e067c200bff7cb240c81a6c9353b305cd5d6d11f8e03e550a248200b8a696ddc74fafbaafba1219334128a00501147d1000188801722e907877f50c7728ba00be4859c54a6f8bd716081bfc20004e6a410b6968afada5ae8542ae54209c2d081edeed903308e0899a1488a50b12060f67faac0e1008b4b35e9113d487095f68351d0450f1c117be29af918d6c2ee590e236d77d5471f2208b60cfe7ba2fdcc236e440602ec106bcd57d942dee82b7da73680380ef12c97611ca604f091264106868cc16623f901c5c76c73f1f087ea5a7e981f43ab203b439185e88fb01d67b006a5f4144f40000e4dffce4064183e70772d6013ccd002b40030229e2015c79813dba017ffff8c9b371ae10c03d0d915f116100032eb49ffd8d3179928b207f19027b202e1f08105a60f4167c5dd1340700bbc66c00f06f3b0700365704a60774df854c02f1556950062eb24504910300205000e06ce91553320004c3316ebaa74ca3a57c02b10161e0342ef2220241737640012e026d6757046947106b17540bd100683010733710443408d88406315804ccb66015610189571f58537e7ab1849fe2109c975d272210f6e458021156beb664f8a77945e53ecec4663c2710a4f76cb94711cc250603710177e5850451062b504c00d0632b0800a605822b278007810639288558106503e1073e4810f47686ce877224f81067500734e049d047105c000044ff08620501047e800594561122f0027fa3789aa88969b11d11815c35a00760e04f4448807550005ab05d49c67203614f62a0004178100a304059d00259304094b6653df75500c0800a0104199385c4268369c86b4947106a80066c90883604006e2510b75875225810618779f2938045303d0381030b57044f14833348883678066ad0733ac87472b7888bd60000605302d168f6578c1341040480847893898a472911f171cdc54f32f0787d647fd1557b04e48b06514612a4030311867a676d6db70534f0075a900785d4515b6407c37307c4c758eeb35802b106ffa305da93069f555d48a406059092059006edb302957806fd16005fa00779b00168108cd0ff9605324001f9e43ec757102e508805a10755c4066920085ac005ede307dc13417ca0923920069f456da6048503c10300308c96680837c23630931759251118706503e400d68301c05707ffa472bf565603417c00205a08010470e93e3a603d5b96800bf81018707b5820064243011b40407b8095175445cf88570c046d2609903ca06803d105e635407e308c14809503440348178c32f88784981014500364c98525e578044403f39769f7661030d7007c18114df00436d295b4d90715701114000301400839606405610069d0033940012df0077fe05606900305d04903a10005f00788b5100a8001848001d159045a609c882500cf799d0b01063bc0051aa6505204d102edd76332008704f105ee481006a00105b0068c50062dc03df4a9052de07ff9499eebc97e5a105477d07e3a949ee5799d04fa8b02d07e3b108b454074f9899f2d205b9b5789a1d402db671115f003b3b98908300533f019a413a27241041ed001b3991673c00464608322daa25721023730034110044e400615c0a22e9aa33abaa33cdaa33efaa3401aa4423aa4445aa4467aa4489aa44abaa44cdaa44e5a110101003b");
		// TURN THE HEX STRING INTO THE RAW BYTES.
		byte[] bytes = (new BigInteger(IMAGE,16)).toByteArray();
		// The hex string above becomes bytes through BigInteger, which returns a minimal
		// two's-complement array. A leading zero byte would be dropped, and a first byte of 0x80
		// or more would gain an extra zero sign byte. The stored string starts with a nonzero byte
		// below 0x80, so the array matches the hex digits exactly; any replacement string must
		// keep that property.
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		// RETURN IT.
		Image image = toolkit.createImage(bytes);
		// waitForAll blocks the constructor until the image is decoded, so LogoComponent can read
		// its real width and height. If the thread is interrupted, the image is returned anyway,
		// and its width and height may then read -1.
		id.addImage(image, 1);
		try {
			id.waitForAll();
		} catch (InterruptedException e) {
		}
		return image;
	}
	
	
	/***
	 * Creates a new <I>about</I> dialog box.
	 * 
	 * @param bean The bean that owns the dialog.
	 * @param prodName The name of the application.
	 * @param versName The version number of the application.
	 * @param copyYear The copyright year.
	 */
	public AboutDialog(Application bean, String prodName, String versName,
		String copyYear) {
		// WE ARE A DIALOG.
		super(bean.getOwnerFrame(), bean.getResources().getString("INFO"), true);
		// The content pane is white, and every panel below is also set to white so the dialog has
		// one background.
		getContentPane().setBackground(Color.white);
		// SAVE SUPPLIED VARIABLES.
		this.bean = bean;
		productName = prodName;
		versionText = "edit-on\u00ae JavaBean version: " + versName;
		copyrightText = "Copyright \u00A9 " + copyYear + " Example Software Ltd.";
		// WE WANT THE X BUTTON TO WORK.
		addWindowListener(new WindowAdapter() {
			// The dialog is disposed on close, releasing its resources rather than only hiding it.
			public void windowClosing(WindowEvent e) {
				// JUST SHUTDOWN THE DIALOG.
				dispose();
			}
		});
		// A LAYOUT MANAGER AND CONSTRAINTS.
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints panelConstraints = new GridBagConstraints();
		getContentPane().setLayout(gridbag);
		
		// SAVE SOME TYPING.
		EditorModel model = bean.getEditorModel();
		// This is the same license type tested again further down. It is read once here for the
		// terms section at the end.
		String value = bean.getEditorModel().getLicenseType();
		
		// LOGO PANEL.
		JPanel logoPanel = new LicensePanel(10, 5, 5, 5);
		logoPanel.setLayout(new GridLayout(1, 1));
		// A MediaTracker needs a component; the bean's component is used here because this dialog
		// is not yet shown.
		MediaTracker id = new MediaTracker(bean.getComponent());
		logo = new LogoComponent(loadLogoImage(id));
		logoPanel.add(logo);
		// TEXT PANEL.
		JPanel textPanel = new LicensePanel(0, 5, 5, 5);
		textPanel.setLayout(gridbag);
		// GridBagLayout.setConstraints stores a copy, so this one constraints object can be
		// reconfigured and reused for every cell of the text panel. The same GridBagLayout
		// instance also lays out the content pane. Entries are kept per component, so each
		// component's constraints must be set before it is added.
		GridBagConstraints constraints = new GridBagConstraints();
		addRow(textPanel, new CachedSizeLabel(productName,-1,18), gridbag, constraints);
		addRow(textPanel, new CachedSizeLabel(versionText,-1,18), gridbag, constraints);
		// The serial number row is added only when the model has a non-empty serial number;
		// otherwise no row is used.
		if(hasText(model.getSerialNumber())) {
			addRow(textPanel, new CachedSizeLabel("Serial Number: "+ model.getSerialNumber(),-1,18),
				gridbag, constraints);
		}
		// The count starts at 1 for the first licensee line and rises for each further non-empty
		// line. Only a count above 1 switches to the two-column layout. Example: first line and
		// line 3 set gives 2, so "Licensee: " sits in column 0 and both lines stack in column 1.
		int licensedTo = 1;

		if(hasText(model.getLicensee())) {
			String lst = "Licensee: ";
			if(hasText(model.getLicenseeLine2())) {
				licensedTo++;
			}
			if(hasText(model.getLicenseeLine3())) {
				licensedTo++;
			}
			if(hasText(model.getLicenseeLine4())) {
				licensedTo++;
			}
			// A gridwidth of 0 is GridBagConstraints.REMAINDER, so the value cell fills the rest
			// of the row. The align value 18 is GridBagConstraints.NORTHWEST. The label appears
			// only on the first row, and column 0 stays empty on the rows below it.
			if (licensedTo > 1) {
				CachedSizeLabel label = new CachedSizeLabel(lst,-1,18);
				gridbag.setConstraints(label,
					configureCell(constraints, 0, nextRow, 1, 1, 18));
				textPanel.add(label);
				
				CachedSizeLabel licensee = new CachedSizeLabel(model.getLicensee(),-1,18);
				gridbag.setConstraints(licensee,
					configureCell(constraints, 1, nextRow, 0, 1, 18));
				textPanel.add(licensee);
				// nextRow advances only after both cells of the row have been placed.
				nextRow++;
				if(hasText(model.getLicenseeLine2())) {
					licensee = new CachedSizeLabel(model.getLicenseeLine2(),-1,18);
					constraints = configureCell(constraints, 1, nextRow, 0, 1,
						18);
					gridbag.setConstraints(licensee, constraints);
					textPanel.add(licensee);
					nextRow++;
				}
				if(hasText(model.getLicenseeLine3())) {
					licensee = new CachedSizeLabel(model.getLicenseeLine3(),-1,18);
					constraints = configureCell(constraints, 1, nextRow, 0, 1,
						18);
					gridbag.setConstraints(licensee, constraints);
					textPanel.add(licensee);
					nextRow++;
				}
				if(hasText(model.getLicenseeLine4())) {
					licensee = new CachedSizeLabel(model.getLicenseeLine4(),-1,18);
					constraints = configureCell(constraints, 1, nextRow, 0, 1,
						18);
					gridbag.setConstraints(licensee, constraints);
					textPanel.add(licensee);
					nextRow++;
				}
			} else {
				// With a single licensee line, label and value share one cell that spans the whole
				// row.
				addRow(textPanel, new CachedSizeLabel(lst + model.getLicensee(),-1, 18),
					gridbag, constraints);
			}
		}
		if(hasText(model.getProvider())) {
			addRow(textPanel, new CachedSizeLabel("Provided by " + model.getProvider(),-1,18),
				gridbag, constraints);
		}
		if(hasText(model.getLicenseType())) {
			// Example: type "Seat", quantity "5" and unit "Users" give "Seat License (5 Users)".
			// Quantity alone gives "Seat License (5)". A unit without a quantity is dropped, and
			// with no quantity the text ends in a trailing space.
			String vln = model.getLicenseType() + " License ";
			if(hasText(model.getLicenseQuantity())) {
				vln += "(" + model.getLicenseQuantity();
				if(hasText(model.getLicenseUnit())) {
					vln += " " + model.getLicenseUnit();
				}
				vln += ")";
			}
			addRow(textPanel, new CachedSizeLabel(vln,-1,18), gridbag, constraints);
		}
		if(hasText(model.getBundledWith())) {
			addRow(textPanel, new CachedSizeLabel("Bundled with: " + model.getBundledWith(),-1,18),
				gridbag, constraints);
		}
		if(model.isEducational()) {
			addRow(textPanel, new CachedSizeLabel(
				"This license may only be used by educational institutions.",-1,18),
				gridbag, constraints);
		}
		// The site lines are counted, but the block below shows nothing unless the first site line
		// is present. Lines 2 and 3 alone are not displayed.
		int plTo = 0;
		if(hasText(model.getLicensedSite())) {
			plTo++;
		}
		if(hasText(model.getLicensedSiteLine2())) {
			plTo++;
		}
		if(hasText(model.getLicensedSiteLine3())) {
			plTo++;
		}
		if (plTo > 0) {
			if (hasText(model.getLicensedSite())) {
				// The site label shares its row with the first site line and takes column 0 only.
				CachedSizeLabel lst = new CachedSizeLabel("Licensed Site: ",-1,18);
				constraints = configureCell(constraints, 0, nextRow, 1, 1, 18);
				gridbag.setConstraints(lst, constraints);
				textPanel.add(lst);
				
				if (hasText(model.getLicensedSite())) {
					CachedSizeLabel licensed = new CachedSizeLabel(model.getLicensedSite(),-1,18);
					constraints = configureCell(constraints, 1, nextRow, 0, 1, 18);
					gridbag.setConstraints(licensed, constraints);
					textPanel.add(licensed);
					nextRow++;
				}
				if (hasText(model.getLicensedSiteLine2())) {
					CachedSizeLabel licensed = new CachedSizeLabel(model.getLicensedSiteLine2(),-1,18);
					constraints = configureCell(constraints, 1, nextRow, 0, 1, 18);
					gridbag.setConstraints(licensed, constraints);
					textPanel.add(licensed);
					nextRow++;
				}
				if (hasText(model.getLicensedSiteLine3())) {
					CachedSizeLabel licensed = new CachedSizeLabel(model.getLicensedSiteLine3(),-1,18);
					constraints = configureCell(constraints, 1, nextRow, 0, 1, 18);
					gridbag.setConstraints(licensed, constraints);
					textPanel.add(licensed);
					nextRow++;
				}
			}
		}
		if(hasText(model.getMaintenanceExpirationDate())) {
			addRow(textPanel, new CachedSizeLabel("Maintenance Expiration Date: " +
				model.getMaintenanceExpirationDate(),-1,18), gridbag, constraints);
		}
		if(hasText(model.getExpirationDate())) {
			addRow(textPanel, new CachedSizeLabel("Expiration Date: " + model.getExpirationDate(),-1,18),
				gridbag, constraints);
		}
		if(hasText(model.getPurchaseDate())) {
			addRow(textPanel, new CachedSizeLabel("Purchase Date: " +
				model.getPurchaseDate(),-1,18), gridbag, constraints);
		}
		
		// EXTRA INFO.
		Vector extra = model.getAdditionalInfo();
		// Each element is cast to String, so any other element type throws ClassCastException.
		// Lines are joined with "\n" and no trailing newline, so ["a", "b"] becomes "a\nb". An
		// empty vector adds neither the separator nor the text area.
		if (extra.size() > 0) {
			addRow(textPanel, new Separator(), gridbag, constraints);
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < extra.size(); i++) {
				b.append((String) extra.elementAt(i));
				if (i != extra.size() - 1) b.append("\n");
			}
			JTextArea tb = new JTextArea(b.toString());
			tb.setEditable(false);
			tb.setBackground(Color.white);
			tb.setLineWrap(true);
			// Five rows set the preferred height. Longer text scrolls vertically, and line wrap
			// makes a horizontal scroll bar unnecessary.
			tb.setRows(5);
			JScrollPane scrl = new JScrollPane(tb,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			// The dialog listens on the text area so Esc still closes it while the text area has
			// keyboard focus.
			tb.addKeyListener(this);
			addRow(textPanel, scrl, gridbag, constraints);
		}
		
		// LICENSE TOO.
		if (value == null) {
			addRow(textPanel, new Separator(), gridbag, constraints);
			addRow(textPanel, new CachedSizeLabel("Demo Mode. No License Set.",-1,18),
				gridbag, constraints);
		} else if (value.equals("Evaluation")) {
			addRow(textPanel, new Separator(), gridbag, constraints);
			addRow(textPanel, new CachedSizeLabel(
				"Evaluation Version: For Evaluation Purposes only.",-1,18),
				gridbag, constraints);
			addRow(textPanel, new CachedSizeLabel("You are not allowed to use this " +
				"Software in a Production Environment.",-1,18), gridbag, constraints);
		} else if ((value.equals("Seat")) ||
			(value.equals("Enterprise Site")) ||
			(value.equals("CPU"))) {
			addRow(textPanel, new Separator(), gridbag, constraints);
			addRow(textPanel, new CachedSizeLabel(
				"By using this software you agree to the terms and conditions",-1,18),
				gridbag, constraints);
			addRow(textPanel, new CachedSizeLabel(
				"of the edit-on\u00ae JavaBean SDK Software License Agreement.",-1,18),
				gridbag, constraints);
		}
		
		// ONE LINE TO SEPARATE.
		addRow(textPanel, new Separator(), gridbag, constraints);
		
		// NOTICE.
		JPanel noticePanel = new LicensePanel(0, 5, 0, 5);
		// appendNotices appends to the notices field without clearing it, so it must run only once
		// per dialog.
		appendNotices();
		JTextArea tb = new JTextArea(notices.toString());
		tb.setEditable(false);
		tb.setBackground(Color.white);
		// The no-argument GridLayout puts its single child, the scroll pane, across the whole
		// panel.
		noticePanel.setLayout(new GridLayout());
		tb.setLineWrap(true);
		tb.setRows(5);
		noticePanel.add(new JScrollPane(tb,
			JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
		// This listener makes Esc close the dialog while the notices text has focus.
		tb.addKeyListener(this);
		// ADD THE COPYRIGHT INFORMATION.
		JPanel copyPanel = new LicensePanel(5, 5, 5, 5);
		copyPanel.setLayout(new GridLayout(3, 1));
		copyPanel.add(new CachedSizeLabel("edit-on\u00ae is a registered trademark of " +
			"Example Software Ltd.",-1,18));
		copyPanel.add(new CachedSizeLabel(copyrightText,-1,18));
		copyPanel.add(new CachedSizeLabel("All Rights Reserved.",-1,18));
		// JUST AN OK BUTTON TO DISMISS THE DIALOG.
		JPanel buttonsPanel = new LicensePanel(5, 5, 5, 5);
		buttonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		// The button is wrapped in its own panel, and the centered FlowLayout keeps it at its
		// preferred size.
		JPanel container = new JPanel(new BorderLayout());
		JButton ok = new JButton(bean.getResources().getString("BTN_OK"));
		ok.addActionListener(this);
		container.add(ok);
		buttonsPanel.add(container);
		
		// CONFIGURE CONSTRAINTS.
		panelConstraints.gridwidth = GridBagConstraints.REMAINDER;
		panelConstraints.anchor = GridBagConstraints.CENTER;
		panelConstraints.fill = GridBagConstraints.BOTH;
		panelConstraints.weighty = 1.0;
		panelConstraints.weightx = 1.0;
		// ADD THE LOGO.
		gridbag.setConstraints(logoPanel, panelConstraints);
		logoPanel.setBackground(Color.white);
		getContentPane().add(logoPanel);
		// The weights are reset here so that the panels added next do not inherit 1.0 and grow.
		panelConstraints.weighty = 0.0;
		panelConstraints.weightx = 0.0;
		// ADD THE TEXT ITEMS.
		panelConstraints.gridwidth = GridBagConstraints.REMAINDER;
		panelConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridbag.setConstraints(textPanel, panelConstraints);
		textPanel.setBackground(Color.white);
		getContentPane().add(textPanel);
		// ADD THE NOTICES.
		panelConstraints.gridwidth = GridBagConstraints.REMAINDER;
		panelConstraints.anchor = GridBagConstraints.NORTHWEST;
		panelConstraints.fill = GridBagConstraints.BOTH;
		panelConstraints.weighty = 1.0;
		panelConstraints.weightx = 1.0;
		gridbag.setConstraints(noticePanel, panelConstraints);
		noticePanel.setBackground(Color.white);
		getContentPane().add(noticePanel);
		panelConstraints.weighty = 0.0;
		panelConstraints.weightx = 0.0;
		// ADD THE COPYRIGHT INFORMATION.
		panelConstraints.gridwidth = GridBagConstraints.REMAINDER;
		panelConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridbag.setConstraints(copyPanel, panelConstraints);
		copyPanel.setBackground(Color.white);
		getContentPane().add(copyPanel);
		// ADD THE BUTTON TO SHUTDOWN THE DIALOG.
		panelConstraints.gridwidth = GridBagConstraints.REMAINDER;
		panelConstraints.anchor = GridBagConstraints.CENTER;
		gridbag.setConstraints(buttonsPanel, panelConstraints);
		buttonsPanel.setBackground(Color.white);
		getContentPane().add(buttonsPanel);
		// PACK EVERYTHING.
		pack();
		// The logo reports a 0x0 preferred size until fitToWidth runs, so the first pack sizes the
		// dialog from the other panels alone. That pass gives the logo panel the width the logo is
		// then fitted to, and the second pack applies the logo's new preferred height. If these
		// three calls are reordered, the logo is fitted to a zero or stale width.
		logo.fitToWidth(logoPanel.getSize().width);
		pack();
		// UPDATE.
		setResizable(true);
	}
	
	/**
	 * Check whether string has text
	 * 
	 * @param str The string
	 * @return boolean
	 */
	boolean hasText(String str) {
		// Null and empty strings count as no text. A string of only spaces counts as text.
		return (str != null && str.length() != 0);
	}
	
	/***
	 * The OK button has been pressed, so dismiss the dialog.
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		// A JButton's action command defaults to its label. The localized BTN_OK text is therefore
		// compared to the label the OK button was created with, ignoring case.
		if (cmd.equalsIgnoreCase(bean.getResources().getString("BTN_OK"))) {
			// DISPOSE THE DIALOG.
			dispose();
		}
	}
	
	/***
	 * The ESC key has been pressed, so dismiss the dialog.
	 */
	public void keyPressed(KeyEvent e) {
		// Only Esc on key press closes the dialog; all other keys are ignored.
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			// DISPOSE THE DIALOG.
			dispose();
		}
	}
	
	/***
	 * Unused, to emulate <CODE>KeyListener</CODE>.
	 */
	public void keyReleased(KeyEvent e) {}
	
	/***
	 * Unused, to emulate <CODE>KeyListener</CODE>.
	 */
	public void keyTyped(KeyEvent e) {}
	
	/***
	 * An internal method to setup the layout for a component in the text
	 * panel.
	 * 
	 * @param mainPanel The panel to add the item to.
	 * @param toAdd The item to add to the panel.
	 * @param manager The layout manager that we should use.
	 * @param c The constraints that we are using.
	 */
	void addRow(JPanel mainPanel, Component toAdd, GridBagLayout manager,
		GridBagConstraints c) {
		// Every addRow cell starts in column 0 and spans the whole row, with weightx 1.0, so
		// single-cell rows take the extra width. The constraints object is left in this state for
		// the caller's next use.
		manager.setConstraints(toAdd, configureCellWeight(c, 0, nextRow, 0, 1,
			18, 1.0));
		mainPanel.add(toAdd);
		// ADVANCE TO THE NEXT ROW.
		nextRow++;
	}
	
	/***
	 * A utility method to setup and configure a cell for the GridBagLayout.
	 * The weightx is set to 0.0.
	 * @param c The constraints to configure.
	 * @param x The column to fill.
	 * @param y The row to fill.
	 * @param w The number of columns this cell represents.
	 * @param h The number of rows this cell represents.
	 * @param align The alignment and justification as a constant from
	 * GridBagConstraints.
	 */
	private GridBagConstraints configureCell(GridBagConstraints c, int x, int y,
		int w, int h, int align) {
            // A weight of 0.0 keeps the two-column label and value cells from claiming extra
            // width.
            return configureCellWeight(c, x, y, w, h, align, 0.0);
        }
        
	/***
	 * A utility method to setup and configure a cell for the GridBagLayout.
	 * The weightx is set to the passed in weight.
	 * @param c The constraints to configure.
	 * @param x The column to fill.
	 * @param y The row to fill.
	 * @param w The number of columns this cell represents.
	 * @param h The number of rows this cell represents.
	 * @param align The alignment and justification as a constant from
	 * GridBagConstraints.
	 * @param weightx The horizontal weight of the cell.
	 */
	private GridBagConstraints configureCellWeight(GridBagConstraints c, int x,
		int y, int w, int h, int align, double weightx) {
		c.gridx = x;
		c.gridy = y;
		c.gridwidth = w;
		c.gridheight = h;
		c.anchor = align;
		// fill is always BOTH and weighty is never set, so it keeps its value from the constraints
		// object, 0.0 for a new GridBagConstraints.
		c.fill = GridBagConstraints.BOTH;
		c.weightx = weightx;
		return c;
	}
        
	/***
	 * Adds the additional notices to the end of our <TEXTAREA> using the
	 * <CODE>notices</CODE> member variable.
	 */
	private void appendNotices() {
		notices.append("Additional Copyrights and Important Notes\n");
		notices.append("-----------------------------------------\n");
		notices.append("Sentry Spelling-Checker Engine Copyright \u00A9 2000 Wintertree Software Inc.\n");
		notices.append("German Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
		notices.append("Spanish Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
		notices.append("French Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
		notices.append("Swedish Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
		notices.append("Italian Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
		notices.append("Dutch Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
		notices.append("Finish Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
		notices.append("Medical Dictionary Copyright \u00A9 2000 Wintertree Software Inc.\n");
		notices.append("Danish Dictionary Copyright \u00A9 2000 Wintertree Software Inc.\n");
		notices.append("Brazilian Portuguese Copyright \u00A9 2000 Wintertree Software Inc.\n");
		notices.append("Norwegian Bokm\u00E5l Dictionary Copyright \u00A9 2000 Wintertree Software Inc.\n");
		notices.append("Legal Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
		notices.append("Medical Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
		notices.append("Portuguese Dictionary Copyright \u00A9 1999 Wintertree Software Inc,\n");
		notices.append("\n");
		notices.append("The Sentry Spelling-Checker Engine and Dictionaries which are part of the edit-on Pro package must not be used without edit-on Pro and must not be used separately in any way.\n");
		notices.append("\n");
		notices.append("Parts (SAC,FLUTE,TIDY) of this software are:\n");
		notices.append("\n");
		notices.append("Copyright \u00A9 1994-2002 World Wide Web Consortium, (Massachusetts "+
			"Institute of Technology, Institut National de Recherche en Informatique et "+
			"en Automatique, Keio University). All Rights Reserved. "+
			"http://www.w3.org/Consortium/Legal/\n");
		notices.append("This W3C work (including software, documents, or other related items) "+
			"is being provided by the copyright holders under the following license. By "+
			"obtaining, using and/or copying this work, you (the licensee) agree that you "+
			"have read, understood, and will comply with the following terms and conditions:"+
			"\n\n");
		notices.append("Permission to use, copy, modify, and distribute this software and "+
			"its documentation, with or without modification,  for any purpose and without "+
			"fee or royalty is hereby granted, provided that you include the following on "+
			"ALL copies of the software and documentation or portions thereof, including "+
			"modifications, that you make:\n");
		notices.append("\n");
		notices.append("The full text of this NOTICE in a location viewable to users of "+
			"the redistributed or derivative work.\n");
		notices.append("Any pre-existing intellectual property disclaimers, notices, or "+
			"terms and conditions. If none exist, a short notice of the following form (hypertext "+
			"is preferred, text is permitted) should be used within the body of any redistributed "+
			"or derivative code: \"Copyright \u00A9 [$date-of-software] World Wide Web "+
			"Consortium, (Massachusetts Institute of Technology, Institut National de Recherche "+
			"en Informatique et en Automatique, Keio University). All Rights Reserved. "+
			"http://www.w3.org/Consortium/Legal/\" \n");
		notices.append("Notice of any changes or modifications to the W3C files, including "+
			"the date changes were made. (We recommend you provide URIs to the location "+
			"from which the code is derived.) \n");
		notices.append("THIS SOFTWARE AND DOCUMENTATION IS PROVIDED \"AS IS,\" AND "+
			"COPYRIGHT HOLDERS MAKE NO REPRESENTATIONS OR WARRANTIES, EXPRESS OR IMPLIED, "+
			"INCLUDING BUT NOT LIMITED TO, WARRANTIES OF MERCHANTABILITY OR FITNESS FOR ANY "+
			"PARTICULAR PURPOSE OR THAT THE USE OF THE SOFTWARE OR DOCUMENTATION WILL NOT "+
			"INFRINGE ANY THIRD PARTY PATENTS, COPYRIGHTS, TRADEMARKS OR OTHER RIGHTS.\n");
		notices.append("\n");
		notices.append("COPYRIGHT HOLDERS WILL NOT BE LIABLE FOR ANY DIRECT, INDIRECT, "+
			"SPECIAL OR CONSEQUENTIAL DAMAGES ARISING OUT OF ANY USE OF THE SOFTWARE "+
			"OR DOCUMENTATION.\n");
		notices.append("\n");
		notices.append("The name and trademarks of copyright holders may NOT be used in "+
			"advertising or publicity pertaining to the software without specific, "+
			"written prior permission. Title to copyright in this software and any "+
			"associated documentation will at all times remain with copyright holders.");
		notices.append("\n\n");
		notices.append("This product includes software developed by John Sample (http://www.jsample.example/).");
		notices.append("\n");
		notices.append("Wutka DTDParser of this software is:\n");
		notices.append("Apache Software License\n");
		notices.append("Version 1.1\n");
		notices.append("Copyright (c) 2000 The Apache Software Foundation. All rights "
			+ "reserved.\n");
		notices.append("Redistribution and use in source and binary forms, "+
			"with or without modification, are permitted provided that the "+
			"following conditions are met:\n");
		notices.append("1. Redistributions of source code must retain the above copyright "+
			"notice, this list of conditions and the following disclaimer.\n");
		notices.append("2. Redistributions in binary form must reproduce the above "+
			"copyright notice, this list of conditions and the following disclaimer in "+
			"the documentation and/or other materials provided with the distribution.\n");
		notices.append("3. The end-user documentation included with the redistribution, "+
			"if any, must include the following acknowledgment:\n");
		notices.append("   \"This product includes software developed by John Sample (http://www.jsample.example/).\"\n");
		notices.append("   Alternately, this acknowledgment may appear in the software itself, "+
			"if and wherever such third-party acknowledgments normally appear.\n");
		notices.append("4. The names \"Sample\" and \"John Sample\" must not "+
			"be used to endorse or promote products derived from this software without "+
			"prior written permission. For written permission, please contact "+
			"john@jsample.example.\n");
		notices.append("THIS SOFTWARE IS PROVIDED \"AS IS\" AND ANY EXPRESSED OR IMPLIED "+
			"WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE IMPLIED WARRANTIES OF "+
			"MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE ARE DISCLAIMED. IN NO "+
			"EVENT SHALL THE APACHE SOFTWARE FOUNDATION OR ITS CONTRIBUTORS BE LIABLE FOR "+
			"ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL, EXEMPLARY, OR CONSEQUENTIAL DAMAGES "+
			"(INCLUDING, BUT NOT LIMITED TO, PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES; "+
			"LOSS OF USE, DATA, OR PROFITS; OR BUSINESS INTERRUPTION) HOWEVER CAUSED AND "+
			"ON ANY THEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT "+
			"(INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF "+
			"THIS SOFTWARE, EVEN IF ADVISED OF THE POSSIBILITY OF SUCH DAMAGE.\n");
		notices.append("\n\n");
		notices.append("This product includes software developed by The Apache Software Foundation (http://www.apache.org/).");
		notices.append("\n");
		notices.append("WebDAVlib and commons-httpclient of this software are:\n");
		notices.append("The Apache Software License,  Version 1.1\n");
		notices.append("Copyright (c) 1999, 2000, 2001  The Apache Software Foundation.\n");
		notices.append("All rights reserved.\n");
		notices.append("Redistribution and use in source and binary forms,  with or without modi-\n");
		notices.append("fication, are permitted provided that the following conditions are met:\n");
		notices.append("1. Redistributions of source code  must retain the above copyright notice\n");
		notices.append("   notice, this list of conditions and the following disclaimer.\n");
		notices.append("2. Redistributions  in binary  form  must  reproduce the  above copyright\n");
		notices.append("   notice,  this list of conditions  and the following  disclaimer in the\n");
		notices.append("   documentation and/or other materials provided with the distribution.\n");
		notices.append("3. The end-user documentation  included with the redistribution,  if any,\n");
		notices.append("   must include the following acknowlegement:\n");
		notices.append("      \"This product includes  software developed  by the Apache  Software\n");
		notices.append("       Foundation <http://www.apache.org/>.\"\n");
		notices.append("   Alternately, this acknowlegement may appear in the software itself, if\n");
		notices.append("   and wherever such third-party acknowlegements normally appear.\n");
		notices.append("4. The names  \"The  Jakarta  Project\",  \"Tomcat\",  and  \"Apache  Software\n");
		notices.append("   Foundation\"  must not be used  to endorse or promote  products derived\n");
		notices.append("   from this  software without  prior  written  permission.  For  written\n");
		notices.append("   permission, please contact <apache@apache.org>.\n");
		notices.append("5. Products derived from this software may not be called \"Apache\" nor may\n");
		notices.append("   \"Apache\" appear in their names without prior written permission of the\n");
		notices.append("   Apache Software Foundation.\n");
		notices.append("THIS SOFTWARE IS PROVIDED \"AS IS\" AND ANY EXPRESSED OR IMPLIED WARRANTIES\n");
		notices.append("INCLUDING, BUT NOT LIMITED TO,  THE IMPLIED WARRANTIES OF MERCHANTABILITY\n");
		notices.append("AND FITNESS FOR  A PARTICULAR PURPOSE  ARE DISCLAIMED.  IN NO EVENT SHALL\n");
		notices.append("THE APACHE  SOFTWARE  FOUNDATION OR  ITS CONTRIBUTORS  BE LIABLE  FOR ANY\n");
		notices.append("DIRECT,  INDIRECT,   INCIDENTAL,  SPECIAL,  EXEMPLARY,  OR  CONSEQUENTIAL\n");
		notices.append("DAMAGES (INCLUDING,  BUT NOT LIMITED TO,  PROCUREMENT OF SUBSTITUTE GOODS\n");
		notices.append("OR SERVICES;  LOSS OF USE,  DATA,  OR PROFITS;  OR BUSINESS INTERRUPTION)\n");
		notices.append("HOWEVER CAUSED AND  ON ANY  THEORY  OF  LIABILITY,  WHETHER IN  CONTRACT,\n");
		notices.append("STRICT LIABILITY, OR TORT  (INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN\n");
		notices.append("ANY  WAY  OUT OF  THE  USE OF  THIS  SOFTWARE,  EVEN  IF  ADVISED  OF THE\n");
		notices.append("POSSIBILITY OF SUCH DAMAGE.\n");
	}
        
	/***
	 * A component used to draw the logo image.
	 */
	class LogoComponent extends Component {
		// THE IMAGE.
		Image image = null;
		// THE X OFFSET WHERE WE SHOULD DRAW.
		int offsetX = 0;
		// THE WIDTH OF THE COMPONENT TO DRAW IN.
		int width = 0;
		// THE HEIGHT OF THE COMPONENT TO DRAW IN.
		int height = 0;
		
		/***
		 * A new logo component for the passed in image. The image is
		 * centered horizontally once the available width is known.
		 * 
		 * @param image The image for the logo.
		 */
		public LogoComponent(Image image) {
			this.image = image;
			// Until fitToWidth runs, offsetX holds the image width, not an offset. It reads -1 if
			// the image has not finished loading. fitToWidth overwrites it, so fitToWidth must be
			// called only once per component.
			offsetX = image.getWidth(null);
		}
		
		/***
		 * Returns the size computed by <CODE>fitToWidth</CODE>.
		 */
		public Dimension getPreferredSize() {
			// This is 0x0 until fitToWidth has run.
			return new Dimension(width, height);
		}
		
		/***
		 * Fits our dimensions accordingly to the width.
		 * 
		 * @param newWidth The width we should try and fit to.
		 */
		public void fitToWidth(int newWidth) {
			// Example with an image 200 wide and 50 high and newWidth 400: width becomes 400,
			// height 50 + (400 - 200) / 10 = 70, and offsetX (400 - 200) / 2 = 100. When the image
			// is at least as wide as newWidth, the component takes the image size and draws at the
			// left edge.
			if (offsetX >= newWidth) {
				// WE'RE BIGGER THAN THE AVAILABLE WINDOW.
				width = offsetX;
				height = image.getHeight(null);
				offsetX = 0;
			} else {
				width = newWidth;
				height = image.getHeight(null) + ((newWidth - offsetX) / 10);
				offsetX = (newWidth - offsetX) / 2;
			}
		}
		
		/***
		 * Draws the logo at the computed offset.
		 * 
		 * @param g The graphics context we'll be using to draw with.
		 */
		public void paint(Graphics g) {
			// The top margin is offsetX / 10, which is about half the extra height fitToWidth
			// added. For the 400-wide example that is 100 / 10 = 10 above and 10 below. Integer
			// division can shift this by one pixel.
			g.drawImage(image, offsetX, offsetX / 10, this);
		}
	}
	
	/***
	 * Custom label. It remembers its preferred size once computed. A width
	 * or height of zero or less means the label's natural width or height
	 * is used.
	 */
	public class CachedSizeLabel extends JLabel {
		// SAVE THE PREFERRED SIZE SO AS TO NOT ALLOCATE AND GARBAGE UP BY NEW'ING.
		Dimension preferredSize = null;
		// THE PREFERRED WIDTH.
		int width;
		// THE PREFFERED HEIGHT.
		int height;
		
		/***
		 * The text of the label, the preferred width, and the preferred
		 * height.
		 * 
		 * @param text The text for the label.
		 * @param width The preferred width for the label.
		 * @param height The preferred height for the label.
		 */
		public CachedSizeLabel(String text, int width, int height) {
			this(text, width, height, null);
		}
		
		/***
		 * The text of the label, the preferred width, and the preferred
		 * height.
		 * 
		 * @param text The text for the label.
		 * @param width The preferred width for the label.
		 * @param height The preferred height for the label.
		 * @param f The font for the label.
		 */
		public CachedSizeLabel(String text, int width, int height, Font f) {
			super(text);
			// A null font keeps the look-and-feel default.
			if (f != null) setFont(f);
			this.width = width;
			this.height = height;
		}
		
		/***
		 * Returns the cached preferred size, computing it on first use.
		 */
		public Dimension getPreferredSize() {
			// A width or height of zero or less is replaced by the natural size on the first call
			// and then fixed. Later text or font changes do not resize the label. If either size
			// is still not positive, the natural size is returned uncached, and the calculation is
			// retried on the next call.
			if (preferredSize == null) {
				if (width <= 0) width = super.getPreferredSize().width;
				if (height <= 0) height = super.getPreferredSize().height;
				// NO USABLE SIZE, FALL BACK TO THE DEFAULT.
				if ((width <= 0) || (height <= 0)) return super
					.getPreferredSize();
				// NOW BUILD IT.
				preferredSize = new Dimension(width, height);
			}
			return preferredSize;
		}
	}
}
