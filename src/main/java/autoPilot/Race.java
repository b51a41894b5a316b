package autoPilot;

/**
 * One active race from the server's race list.
 */
public class Race {
	int race_id;
	String race_name;

	public Race(int race_id, String race_name) {
		this.race_id = race_id;
		this.race_name = race_name;
	}
}
