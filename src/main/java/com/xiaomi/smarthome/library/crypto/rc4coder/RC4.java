/*
 * Generates an RC4 keystream from a secret key and XORs it into byte arrays in place, so the same
 * key applied to the ciphertext restores the plaintext. The constructor scrambles the state once;
 * each output call advances both indices and permutes the state, so successive encrypt calls
 * continue one keystream.
 */
package com.xiaomi.smarthome.library.crypto.rc4coder;

final class RC4
{
  private final byte[] sBox = new byte[256];
  private int outputIndex;
  private int swapIndex;

  public RC4(byte[] secretKey)
  {
    int keyLen = secretKey.length;
    for (int i = 0; i < 256; ++i) {
      this.sBox[i] = (byte)i;
    }

    int j = 0;
    for (int i = 0; i < 256; ++i) {
      // The signed byte values are added and then masked with 0xFF, so j stays in 0..255 as the
      // mod-256 sum; an empty key makes the modulo throw ArithmeticException.
      j = j + this.sBox[i] + secretKey[(i % keyLen)] & 0xFF;
      byte temp = this.sBox[i];
      this.sBox[i] = this.sBox[j];
      this.sBox[j] = temp;
    }

    this.outputIndex = 0;
    this.swapIndex = 0;
  }

  public byte output() {
    this.outputIndex = (0xFF & this.outputIndex + 1);
    this.swapIndex = (0xFF & this.swapIndex + this.sBox[this.outputIndex]);
    byte temp = this.sBox[this.outputIndex];
    this.sBox[this.outputIndex] = this.sBox[this.swapIndex];
    this.sBox[this.swapIndex] = temp;
    // The returned byte is the state entry indexed by the masked sum of the two just-swapped
    // entries.
    return this.sBox[(0xFF & this.sBox[this.outputIndex] + this.sBox[this.swapIndex])];
  }

  public void encrypt(byte[] data) {
    for (int i = 0; i < data.length; ++i)
      data[i] ^= output();
  }

  public void encrypt(byte[] data, int startIndex, int length)
  {
    int i = startIndex; for (int endIndex = startIndex + length; i < endIndex; ++i)
      data[i] ^= output();
  }
}
