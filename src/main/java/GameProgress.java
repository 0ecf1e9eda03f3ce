/*
 * Holds one player's progress: two flags, a last level and stage, unlock flags, and for each of
 * two key sets a table of minimum, maximum and best values per key, with -1 meaning no result yet.
 * load and save walk the fields in the same fixed order and store no array lengths, so a saved
 * stream only reads back correctly while GameLogic's key counts match those used when reset sized
 * the arrays. In demo mode both do nothing.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GameProgress {
	public boolean enabled = true;
	public boolean visited = false;
	public boolean completed = false;
	public int lastLevel = 0;
	public int lastStage = 0;
	public boolean dirty = false;
	public boolean unlockedLevels = true;
	public boolean unlockedStages = true;
	public int[][] minValues = new int[2][];
	public int[][] maxValues = new int[2][];
	public int[][] bestValues = new int[2][];
	
	public GameProgress() {
		// reset clears enabled, so it is set back to true only for a newly made object.
		reset();
		enabled = true;
	}
	
	public final void reset() {
		enabled = false;
		visited = false;
		completed = false;
		lastLevel = 0;
		lastStage = 0;
		dirty = false;
		unlockedLevels = true;
		unlockedStages = true;
		// Table 0 is sized by key set A and table 1 by key set B; a later change in those counts
		// needs another reset.
		minValues[0] = new int[GameLogic.getKeyCountA()];
		maxValues[0] = new int[GameLogic.getKeyCountA()];
		bestValues[0] = new int[GameLogic.getKeyCountA()];
		minValues[1] = new int[GameLogic.getKeyCountB()];
		maxValues[1] = new int[GameLogic.getKeyCountB()];
		bestValues[1] = new int[GameLogic.getKeyCountB()];
		
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < minValues[i].length; j++) {
				minValues[i][j] = -1;
				maxValues[i][j] = -1;
				bestValues[i][j] = -1;
			}
		}
	}
	
	/**
	 * Moves the last level and stage to the final index of each key set and clears both unlock
	 * flags.
	 */
	public final void unlockAll() {
		lastLevel = GameLogic.getKeyCountA() - 1;
		visited = true;
		lastStage = GameLogic.getKeyCountB() - 1;
		completed = true;
		unlockedLevels = false;
		unlockedStages = false;
	}
	
	public final void load(DataInputStream in) throws IOException {
		if (DemoManager.isDemoEnabled()) {
			return;
		}
		
		enabled = in.readBoolean();
		visited = in.readBoolean();
		completed = in.readBoolean();
		lastLevel = in.readInt();
		lastStage = in.readInt();
		dirty = in.readBoolean();
		unlockedLevels = in.readBoolean();
		unlockedStages = in.readBoolean();
		
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < minValues[i].length; j++) {
				minValues[i][j] = in.readInt();
				maxValues[i][j] = in.readInt();
				bestValues[i][j] = in.readInt();
			}
		}
	}
	
	public final void save(DataOutputStream out) throws IOException {
		if (DemoManager.isDemoEnabled()) {
			return;
		}
		
		out.writeBoolean(enabled);
		out.writeBoolean(visited);
		out.writeBoolean(completed);
		out.writeInt(lastLevel);
		out.writeInt(lastStage);
		out.writeBoolean(dirty);
		out.writeBoolean(unlockedLevels);
		out.writeBoolean(unlockedStages);
		
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < minValues[i].length; j++) {
				out.writeInt(minValues[i][j]);
				out.writeInt(maxValues[i][j]);
				out.writeInt(bestValues[i][j]);
			}
		}
	}
	
	/**
	 * Minimum and best keep the lower value, maximum the higher: best -1 then 30 gives 30, then 25
	 * gives 25, then 40 stays 25.
	 */
	public final void recordResult(int mode, int index, int min, int max, int best) {
		if (minValues[mode][index] == -1 || minValues[mode][index] > min) {
			minValues[mode][index] = min;
		}
		
		if (maxValues[mode][index] == -1 || maxValues[mode][index] < max) {
			maxValues[mode][index] = max;
		}
		
		if (bestValues[mode][index] == -1 || bestValues[mode][index] > best) {
			bestValues[mode][index] = best;
		}
	}
}
