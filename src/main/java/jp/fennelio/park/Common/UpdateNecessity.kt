package jp.fennelio.park.Common

/**
 * アップデートの必要有無を表すenum
 * @property updateFlg アップデートする必要の有無(0:アップデート任意, 1:アップデート必須, 2:アップデート不要)
 */
enum class UpdateNecessity(val updateFlg: Int) {
    /**
     * Each updateFlg equals its entry's position, so reordering breaks that match.
     */
    OPTIONAL_UPDATE(0),
    NECESSARY_UPDATE(1),
    UNNECESSARY_UPDATE(2)
}
