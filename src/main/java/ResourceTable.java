public class ResourceTable {
	// Pak 1 ids of the title images; GameScreen.startGame shows one at random.
	public static int[] titleImages = { 65548, 65549, 65550 };
}
