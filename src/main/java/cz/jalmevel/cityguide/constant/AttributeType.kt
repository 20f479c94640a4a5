/*
 * Maps the server's numeric attribute types to names, so code compares against TAG.value and the
 * like rather than bare numbers.
 */
package cz.jalmevel.cityguide.constant

/** Types of an item's attributes (`Attribute.type`) as the content server numbers them. */
enum class AttributeType(val value: Int) {
    TAG(1),
    SLIDER_IMAGE(2),
    ONLINE_IMAGE(3),
    ATTACHMENT_PDF(4),
    FILE_ONLINE(5),
    GPX(6),
    ACTION_BUTTON(7),
    CONTACT_PHONE(8),
    CONTACT_EMAIL(9),
    CONTACT_WEB(10),
    CONTACT_DATOVA_SCHRANKA(11),
    BUSINESS_CARD(12),
    PROMO_CODE(13),
    POIS(14),
    ITEM_EVENTS(15),
    EVENT_IMPORTANT(16),
    EVENT_HIGHLIGHTED(17),
    PARKING_FREE_SPOTS(18),
    MPLA_PARKING(19),
    BOOKING(20),
    BOOKING_DAY(21),
    BOOKING_TERM(22),
    RATING(23),
    ET_GUID_STRING(24),
    QR_CODE(25),
    SMS_PAYMENT(26),
    DEFECT_COMMENT(27),
    GEOFEONCING_NOTIFICATION(28);

    companion object {
        /**
         * A linear search over all values; null or an unlisted number such as 29 gives null, so
         * callers must handle an unknown type.
         */
        fun fromInt(value: Int?): AttributeType? = values().firstOrNull { it.value == value }
    }
}
