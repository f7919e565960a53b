/*
 * Stand-in for a card reader and the signature card in it (a device is not rebuilt). The card is
 * in the reader while its card file exists: deleting or renaming the file pulls the card, creating
 * it inserts a fresh one. The file is named by the setting cardsim.file (mw.properties); the system
 * property cardsim.file names another one, for tests. SimulatedCard answers the APDUs.
 */
package cardsim;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.SystemAccess;

public class SimulatedCardTerminal extends CardTerminal {
	private static final byte[] ATR = { 0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01 };

	private final Path cardFile;
	private SimulatedCard card;

	public SimulatedCardTerminal(String name) {
		super(name);
		String configured = SystemAccess.getSystemAccess().getProperty("cardsim.file", "card.properties");
		cardFile = Paths.get(System.getProperty("cardsim.file", configured));
	}

	@Override
	public synchronized boolean isCardPresent() {
		boolean present = Files.exists(cardFile);
		if (!present) {
			card = null;
		}
		return present;
	}

	private synchronized SimulatedCard card() throws CardTerminalException {
		if (!isCardPresent()) {
			throw new CardTerminalException("No card in " + getName());
		}
		if (card == null) {
			try {
				card = new SimulatedCard(cardFile);
			} catch (IOException e) {
				throw new CardTerminalException("Cannot read card file " + cardFile + ": " + e.getMessage());
			}
		}
		return card;
	}

	@Override
	public CardID getCardID() throws CardTerminalException {
		card();
		return new CardID(ATR);
	}

	@Override
	public void reset() throws CardTerminalException {
		card().reset();
	}

	@Override
	public ResponseAPDU sendAPDU(CommandAPDU command) throws CardTerminalException {
		try {
			return new ResponseAPDU(card().transmit(command.getBytes()));
		} catch (IOException e) {
			throw new CardTerminalException("Cannot write card file " + cardFile + ": " + e.getMessage());
		}
	}
}
