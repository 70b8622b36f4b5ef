/*
 * Holds one parsed feed of update entries, audio lists, channel lists and media catalogs, and
 * turns them into player tracks and list rows. normalizeData rewrites playlist names, titles and
 * keywords in place, so the build functions give different titles and grouping depending on
 * whether it ran first. Each build function reads one list and returns a new list, which is empty
 * when the data or that list is null.
 */
package org.dravenex.szmj.bean.szzd

import androidx.annotation.Keep
import app.extensions.getOrEmpty
import app.media.JsonMusic
import app.media.MediaListItem
import app.viewtype.VIEW_HOLDER_TYPE
import app.util.AndroidUtils
import app.util2.PageUrlUtils
import app.util2.PathUtils

@Keep
data class SzzdData(
  val newapp:    NewApp? = null,
  val newapptv:  NewApp? = null,
  val soh:   List<AudioItem>? = null,
  val mhradio: List<AudioItem>? = null,
  val xtr:   List<Xtr>? = null,
  val zxaudio:   List<ZxMediaItem>? = null,
  val zxvideo:   List<ZxMediaItem>? = null,
)
{
	/**
	 * Closing brackets that, when directly after the first space, stop resolveTitle from splitting
	 * there.
	 */
	private val listSpecial = listOf("】", "）", ")", "》")

	//: soh, xtr, zxaudio, zxvideo 均须非空
	val isDataValid: Boolean
		get()
		{
			// newapp, newapptv and mhradio are not checked, so data without them still counts as
			// valid.
			return !soh.isNullOrEmpty() && !xtr.isNullOrEmpty() && !zxaudio.isNullOrEmpty() && !zxvideo.isNullOrEmpty()
		}

	/**
	 * A non-empty first element means the pair is already split, and it is returned as is;
	 * otherwise the second element is split into a leading part and the rest.
	 */
	fun resolveTitle(pair: Pair<String, String>): Pair<String, String>
	{
		if (pair.first.isNotEmpty())
		{
			return pair
		}

		val title = pair.second.trim()

		//  1) 包含】 ）或 )时, 以此切割, 然后对切割后的二部分去除两端空格
		//  2) 不包含时: 以空格分割 (空格后为 listSpecial 中的字符时不分割), 然后去除分割后部分两端空格

		val cutIndex = title.indexOfAny(charArrayOf('】', '）', ')'))
		// The bracket must be neither first nor last, so both halves are non-empty, e.g. "06:00】
		// News" cuts at index 5 into ("06:00】", "News").
		if (cutIndex > 0 && cutIndex != title.length - 1)
		{
			val leftTime = title.substring(0, cutIndex + 1).trim()
			val right = title.substring(cutIndex + 1).trim()
			return Pair(leftTime, right)
		}

		val idx = title.indexOf(' ')
		// The character right after the first space is read only when at least two characters
		// follow the space; otherwise it stays empty and never blocks the split.
		val specialWord = if (idx > 0 && idx + 2 < title.length) title.substring(idx + 1, idx + 2) else ""
		// e.g. "08:00 Morning" splits into ("08:00", "Morning"), while "Act 》x" stays whole
		// because "》" follows the space.
		if (idx > 0 && specialWord !in listSpecial)
		{
			val leftTime = title.substring(0, idx + 1).trim()
			val right = title.substring(idx + 1).trim()
			return Pair(leftTime, right)
		}

		return pair
	}

	companion object
	{
		// Any name without an extension is rejected first; names not starting with "/" are then
		// judged only by PageUrlUtils.isPageName, and only absolute paths are checked against the
		// audio or video stream extension sets.
		private fun isPlayableName(isAudio: Boolean, name: String): Boolean
		{
			val extension = AndroidUtils.getFileExtension(name)
			if (extension.isEmpty())
			{
				return false
			}

			val isOK = if (isAudio) PathUtils.streamExtensions.contains(extension)
			else PathUtils.streamVideoExtensions.contains(extension)

			return if (!name.startsWith("/"))
			{
				PageUrlUtils.isPageName(name)
			} else isOK
		}

		private fun cleanItemTitle(item: ZxMediaItem)
		{
			//: 去除 title 中的 "&#119816;"
			item.title = item.title.replace("&#119816;", "")

			// Only when keyword equals title, the keyword is cut before the first "（", "(" or "》"
			// and stripped of "《" and "【", e.g. "《Tales》(2)" becomes "Tales"; runs of dashes or
			// spaces become one "─".
			if (item.keyword.isNotEmpty() && item.title.isNotEmpty() && item.keyword == item.title)
			{
				val cutIdx = item.keyword.indexOfAny(listOf("（", "(", "》"))
				if (cutIdx != -1)
				{
					val shortTitle = item.keyword.substring(0, cutIdx)
					item.keyword = shortTitle.replace("[《【]".toRegex(), "")
						.replace("[─— ]+".toRegex(), "─")
				}

				item.title = item.title.replace("[─— ]+".toRegex(), "─")
			}
		}


		fun normalizeData(data: SzzdData?)
		{
			data?.xtr?.forEach { channel ->
				channel.playlist?.forEachIndexed { idx, playlist ->
					val isDefault = channel.default == idx
					// Only the playlist whose index equals channel.default is normalized as the
					// default; a null default matches none.
					playlist.name = PlayList.normalizeTitle(playlist.name, isDefault)
				}
			}

			data?.zxaudio?.forEach { item -> cleanItemTitle(item) }
			data?.zxvideo?.forEach { item -> cleanItemTitle(item) }
		}


		fun buildSoundOfHopeItems(data: SzzdData?): List<JsonMusic>
		{
			val items = mutableListOf<JsonMusic>()

			data?.soh?.forEach { item ->
				items += JsonMusic.FACTORY.create(
								album = "希望之声",
								title = item.name,
								source = item.url,
								image = "sound_of_hope2_ss",
								duration = item.duration
				)
			}
			return items
		}

		fun buildMingHuiRadioItems(data: SzzdData?): List<JsonMusic>
		{
			val items = mutableListOf<JsonMusic>()

			data?.mhradio?.forEach { item ->
				items += JsonMusic.FACTORY.create(
								album = "明慧广播",
								title = item.name,
								source = item.url,
								image = "mh_radio_ss",
								duration = item.duration
				)
			}
			return items
		}

		fun buildAudioItems(data: SzzdData?): List<JsonMusic>
		{
			val items = mutableListOf<JsonMusic>()

			// Items without URLs are skipped; each playable URL becomes its own track, paired by
			// index with the subtitle and image at the same position.
			data?.zxaudio?.filter {
				!it.video.isNullOrEmpty()
			}?.forEach {
				val mainTitle = it.title.trim()
				val genreTag = it.keyword.trim()

				//: title + {subtitle} -{keyword}
				it.video.forEachIndexed { idx, url ->
					if (isPlayableName(true, url))
					{
						val author = it.subtitle.getOrEmpty(idx)
						// e.g. title "T", keyword "K", subtitle "K Ann" gives id "T  Ann"; without
						// an author or keyword the id is just the trimmed title.
						val oneName = if (author.isNotEmpty() && genreTag.isNotEmpty())
						{
							"$mainTitle ${author.replaceFirst(genreTag, "")}"
						} else mainTitle

						items += JsonMusic().apply {
							id              = oneName
							title           = it.title
							album           = ""
							artist          = author
							genre           = genreTag
							source          = url
							image           = it.image.getOrEmpty(idx)
							trackNumber     = 1L
							totalTrackCount = 1L
							site            = ""
						}
					}
				}
			}
			return items
		}

		fun buildVideoCategories(data: SzzdData?): List<MediaListItem>
		{
			val items = mutableListOf<MediaListItem>()

			//: 播放标签, 播放地址
			data?.zxvideo?.filter {
				!it.video.isNullOrEmpty()
			}?.groupBy {
				it.keyword   //: 单片, 合辑名
			}?.forEach { cat ->

				if (cat.key.isNotEmpty())
				{
					var isEmpty = true
					cat.value.forEach { item ->
						item.video.forEachIndexed { idx, url ->
							if (isPlayableName(false, url))
							{
								// The header is added at the first playable URL, so a keyword
								// whose URLs are all unplayable adds no header.
								if (isEmpty)
								{
									isEmpty = false
									items += MediaListItem(
													VIEW_HOLDER_TYPE.VIEW_HOLDER_TYPE_CATEGORY,
													cat.key
									)
								}

								items += MediaListItem(
												VIEW_HOLDER_TYPE.VIEW_HOLDER_TYPE_COMMON,
												cat.key,
												item.title,
												item.subtitle.getOrEmpty(idx),
												url, item.image.getOrEmpty(idx)
								)
							}
						}
					}
				}

			}
			return items
		}
	}

	/**
	 * soh, mhradio and xtr print one element per line, the two zx lists in their default list
	 * form, and null lists as "null".
	 */
	override fun toString(): String
	{
		return "\n" + "==================\n" +
						"newApp = \n\n" + newapp + "\n\n" + "==================\n" +
						"newAppTv = \n\n" + newapptv + "\n\n" + "==================\n" +
						"soh = \n\n" + soh?.joinToString("\n") + "\n\n" + "==================\n" +
						"mhradio = \n\n" + mhradio?.joinToString("\n") + "\n\n" + "==================\n" +
						"xtr = \n\n" + xtr?.joinToString("\n") + "\n\n" + "==================\n" +
						"zxaudio = \n\n" + zxaudio + "\n\n" + "==================\n" +
						"zxvideo = \n\n" + zxvideo + "\n"
	}

}
