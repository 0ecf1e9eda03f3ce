/*
 * Builds M3G Appearance objects whose compositing mode is picked by a small integer, optionally
 * with a ResourceGroup's texture on unit 0. Six CompositingMode instances are configured once in
 * the static block and shared, so every holder using a mode points at the same object and a change
 * to it affects them all.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;

public class AppearanceHolder {
	public static CompositingMode overlayMode = new CompositingMode();
	public static CompositingMode noDepthBlendMode;
	public static CompositingMode alphaTestMode;
	public static CompositingMode depthMode;
	public static CompositingMode decalMode;
	public static CompositingMode noDepthWriteMode;
	public Appearance appearance = new Appearance();
	
	static {
		overlayMode.setBlending(68);
		overlayMode.setColorWriteEnable(true);
		overlayMode.setAlphaWriteEnable(false);
		overlayMode.setDepthTestEnable(false);
		overlayMode.setDepthWriteEnable(false);
		
		noDepthBlendMode = new CompositingMode();
		noDepthBlendMode.setBlending(64);
		noDepthBlendMode.setColorWriteEnable(true);
		noDepthBlendMode.setAlphaWriteEnable(false);
		noDepthBlendMode.setDepthTestEnable(false);
		noDepthBlendMode.setDepthWriteEnable(false);
		
		alphaTestMode = new CompositingMode();
		alphaTestMode.setBlending(65);
		alphaTestMode.setAlphaThreshold(0.5F);
		alphaTestMode.setColorWriteEnable(true);
		alphaTestMode.setAlphaWriteEnable(false);
		alphaTestMode.setDepthTestEnable(true);
		alphaTestMode.setDepthWriteEnable(true);
		
		depthMode = new CompositingMode();
		depthMode.setBlending(66);
		depthMode.setColorWriteEnable(true);
		depthMode.setAlphaWriteEnable(false);
		depthMode.setDepthTestEnable(true);
		depthMode.setDepthWriteEnable(true);
		
		// Depth tested and written like depthMode, but the depth offset (factor 1, units 5) shifts
		// its depth values so coplanar geometry drawn with it does not fight the surface beneath;
		// an alpha threshold of 1.0 lets only fully opaque fragments through.
		decalMode = new CompositingMode();
		decalMode.setBlending(64);
		decalMode.setAlphaThreshold(1.0F);
		decalMode.setColorWriteEnable(true);
		decalMode.setAlphaWriteEnable(false);
		decalMode.setDepthTestEnable(true);
		decalMode.setDepthWriteEnable(true);
		decalMode.setDepthOffset(1.0F, 5.0F);
		
		// Only depth testing and writing are changed; blending and every other setting keep the
		// CompositingMode defaults.
		noDepthWriteMode = new CompositingMode();
		noDepthWriteMode.setDepthTestEnable(false);
		noDepthWriteMode.setDepthWriteEnable(false);
		
		new CompositingMode();
	}
	
	/**
	 * Mode 0 is overlay, 1 noDepthBlend, 2 decal, 3 noDepthWrite, 4 depth, 5 alphaTest; any other
	 * value only prints an error, leaving a fresh holder with no compositing mode set.
	 */
	private void applyMode(int mode) {
		switch (mode) {
			case 0 -> appearance.setCompositingMode(overlayMode);
			case 1 -> appearance.setCompositingMode(noDepthBlendMode);
			case 2 -> appearance.setCompositingMode(decalMode);
			case 3 -> appearance.setCompositingMode(noDepthWriteMode);
			case 4 -> appearance.setCompositingMode(depthMode);
			case 5 -> appearance.setCompositingMode(alphaTestMode);
			default -> System.err.println(new StringBuffer().append("S3dAppearance.setMode has unknown mode '").append(mode).append("'").toString());
		}
	}
	
	private void setTexture(int unit, ResourceGroup group) {
		appearance.setTexture(unit, group.getTexture());
	}
	
	public static AppearanceHolder bindTexture(ResourceGroup group, int mode) {
		AppearanceHolder holder = new AppearanceHolder();
		holder.setTexture(0, group);
		holder.applyMode(mode);
		return holder;
	}
	
	public static AppearanceHolder createWithMode(int mode) {
		AppearanceHolder holder = new AppearanceHolder();
		holder.applyMode(mode);
		return holder;
	}
}
