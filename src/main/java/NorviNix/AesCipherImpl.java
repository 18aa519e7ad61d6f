/*
 * Runs AES on single 16-byte blocks for the block base class. Modes 3, 4 and 6 keep the schedule
 * that expandKey writes to its second argument and always encrypt. Other modes keep the
 * third-argument schedule and decrypt, so the constructor and transformBlock must test the same
 * set of modes.
 */
package NorviNix;

class AesCipherImpl extends BlockCipherBase {
	private int[] keySchedule = new int[64];
	private int rounds = 10;

	AesCipherImpl(byte[] aKey, byte[] aIv, int aMode, int aDir, int feedbackBits) {
		super(aIv, 16, 16, aMode, aDir, feedbackBits);
		if ((this.mode == 4) || (this.mode == 3) || (this.mode == 6)) {
			this.rounds = AesCore.expandKey(aKey, this.keySchedule, new int[64]);
		} else {
			this.rounds = AesCore.expandKey(aKey, new int[64], this.keySchedule);
		}
		this.firstBlock = true;
		this.streaming = true;
	}

	@Override
	protected void transformBlock() throws Exception {
		if ((this.mode == 4) || (this.mode == 3) || (this.mode == 6))
			AesCore.encryptBlock(this.workBlock, this.keySchedule, this.rounds);
		else
			AesCore.decryptBlock(this.workBlock, this.keySchedule, this.rounds);
	}
}
