/*
 * Turns strings into hex text and back with a password-keyed stream. The password's character
 * codes are joined into a digit string, and five digits taken from it form a multiplier. A linear
 * congruential sequence modulo 2^31 - 1, seeded from those digits plus a random salt, gives one
 * XOR byte per character. encrypt appends the salt as the last 8 hex digits, and decrypt reads it
 * back to rebuild the same sequence. The Stepped pair takes its five digits at offsets 1 to 5
 * times the spacing instead of 0 to 4, so text must be decrypted by the pair that encrypted it.
 */
package app.util2

import kotlin.math.roundToInt
import kotlin.math.roundToLong

object Codec {
	/**
	 * Rebuilds the key stream from pwd and the trailing salt, then XORs each two-hex-digit pair
	 * back into one character; input shorter than 8 characters is logged and gives an empty
	 * string.
	 */
	fun decrypt(pwd: String, value: String): String {
		var k = ""
		if (value.length < 8) {
			Logger.error("!!! ERROR in DE: " + value.length)
			return ""
		}
		var pwdmax = ""
		for (i in pwd.indices) {
			pwdmax += pwd[i].code
		}
		// Picks five digits spaced inter apart; e.g. pwd "abcd" gives pwdmax "979899100", inter 1,
		// positions 0 to 4 and mu 97989.
		var inter = pwdmax.length / 5
		for (i in 0..4) {
			val pos = inter * i
			if (pos < pwdmax.length) {
				k += pwdmax[pos]
			}
		}
		val mu: Long = k.toInt().toLong()
		// Rounding half up matches encrypt's ceiling, e.g. a password length of 5 gives 3 in both.
		val pr: Long = (pwd.length.toFloat() / 2).roundToLong()
		val mo = (Math.pow(2.0, 31.0) - 1).toInt()
		// The last 8 hex digits carry the salt, the rest is the hex-encoded payload
		var kk: Long = value.substring(value.length - 8).toLong(16)
		var ll = value.substring(0, value.length - 8)
		// Fold the seed down to at most 10 digits
		var fg = (pwdmax + kk)
		// e.g. "979899100" plus salt 12345 is 14 digits, which folds to 9798991001 + 2345 =
		// 9798993346.
		while (fg.length > 10) {
			fg = (fg.substring(0, 10).toLong() + fg.substring(10, fg.length).toLong()).toString()
		}
		kk = fg.toLong()
		var m: Long = (kk * mu + pr) % mo
		var llu = ""
		var i = 0
		while (i <= ll.length - 1) {
			val asic = ll.substring(i, i + 2).toInt(16)
			// m stays below mo, so the key byte is 0 to 254, and XOR with the same byte undoes
			// encrypt's step.
			val temp = asic xor (m.toDouble() / mo * 255).toInt()
			llu += temp.toChar()
			m = (mu * m + pr) % mo
			i += 2
		}
		return llu
	}
	/**
	 * Same as decrypt except for which digits form the multiplier.
	 */
	fun decryptStepped(pwd: String, value: String): String {
		var k = ""
		if (value.length < 8) {
			Logger.error("!!! ERROR in DE: " + value.length)
			return ""
		}
		var pwdmax = ""
		for (i in pwd.indices) {
			pwdmax += pwd[i].code
		}
		var inter = pwdmax.length / 5
		var i = 1
		while (i <= 5) {
			// Offsets run 1 to 5 times inter, so "abcd" gives mu 79899 here rather than 97989.
			val pos = inter * i
			if (pos < pwdmax.length) {
				k += pwdmax[pos]
			}
			i++
		}
		val mu: Long = k.toInt().toLong()
		val pr: Long = (pwd.length.toFloat() / 2).roundToLong()
		val mo = (Math.pow(2.0, 31.0) - 1).toInt()
		// The last 8 hex digits carry the salt, the rest is the hex-encoded payload
		var kk: Long = value.substring(value.length - 8).toLong(16)
		var ll = value.substring(0, value.length - 8)
		// Fold the seed down to at most 10 digits
		var fg = (pwdmax + kk)
		while (fg.length > 10) {
			fg = (fg.substring(0, 10).toLong() + fg.substring(10, fg.length).toLong()).toString()
		}
		kk = fg.toLong()
		var m: Long = (kk * mu + pr) % mo
		var llu = ""
		var i2 = 0
		while (i2 <= ll.length - 1) {
			val asic = ll.substring(i2, i2 + 2).toInt(16)
			val temp = asic xor (m.toDouble() / mo * 255).toInt()
			llu += temp.toChar()
			m = (mu * m + pr) % mo
			i2 += 2
		}
		return llu
	}
	fun encrypt(pwd: String, value: String): String {
		var k = ""
		var pwdmax = ""
		for (i in pwd.indices) {
			pwdmax += pwd[i].code
		}
		val inter = pwdmax.length / 5
		for (i in 0..4) {
			val pos = inter * i
			if (pos < pwdmax.length) {
				k += pwdmax[pos]
			}
		}
		val mu: Long = k.toInt().toLong()
		val pr: Long = Math.ceil((pwd.length / 2.0f).toDouble()).toLong()
		val mo = (Math.pow(2.0, 31.0) - 1).toLong()
		if (mu < 2) {
			return ""
		}
		var kk: Int = (Math.random() * 1000000000).roundToInt()
		// The salt ends up between 0 and 99,999,999, which fits in 8 hex digits.
		kk %= 100000000
		// Fold the seed down to at most 10 digits
		var fg = pwdmax + kk
		while (fg.length > 10) {
			fg = (fg.substring(0, 10).toLong() + fg.substring(10, fg.length).toLong()).toString()
		}
		var m: Long = (fg.toLong() * mu + pr) % mo
		val llu: StringBuilder = StringBuilder()
		var i = 0
		while (i < value.length) {
			val ll = value[i]
			val temp = (ll.code xor (m.toDouble() / mo * 255).toInt())
			// Pads each character to two hex digits; decrypt reads exactly two, so a round trip
			// relies on character codes below 256.
			if (temp < 16) llu.append("0")
			llu.append(temp.toString(16))
			m = (m * mu + pr) % mo
			i++
		}
		// Append the salt as 8 hex digits
		var rtn: String = kk.toString(16)
		while (rtn.length < 8) rtn = "0" + rtn
		llu.append(rtn)
		return llu.toString()
	}
	/**
	 * Same encoding as encrypt; only the multiplier digits differ, matching decryptStepped.
	 */
	fun encryptStepped(pwd: String, value: String): String {
		var k = ""
		var pwdmax = ""
		for (i in pwd.indices) {
			pwdmax += pwd[i].code
		}
		val inter = pwdmax.length / 5
		var i = 1
		while (i <= 5) {
			val pos = inter * i
			if (pos < pwdmax.length) {
				k += pwdmax[pos]
			}
			i++
		}
		val mu: Long = k.toInt().toLong()
		val pr: Long = Math.ceil((pwd.length / 2.0f).toDouble()).toLong()
		val mo = (Math.pow(2.0, 31.0) - 1).toLong()
		if (mu < 2) {
			return ""
		}
		var kk: Int = (Math.random() * 1000000000).roundToInt()
		kk %= 100000000
		// Fold the seed down to at most 10 digits
		var fg = pwdmax + kk
		while (fg.length > 10) {
			fg = (fg.substring(0, 10).toLong() + fg.substring(10, fg.length).toLong()).toString()
		}
		var m: Long = (fg.toLong() * mu + pr) % mo
		val llu: StringBuilder = StringBuilder()
		var i2 = 0
		while (i2 < value.length) {
			val ll = value[i2]
			val temp = (ll.code xor (m.toDouble() / mo * 255).toInt())
			if (temp < 16) llu.append("0")
			llu.append(temp.toString(16))
			m = (m * mu + pr) % mo
			i2++
		}
		// Append the salt as 8 hex digits
		var rtn: String = kk.toString(16)
		while (rtn.length < 8) rtn = "0" + rtn
		llu.append(rtn)
		return llu.toString()
	}
}
