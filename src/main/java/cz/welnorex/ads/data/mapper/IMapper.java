/*
 * Two-way mapping contract: mapFrom converts FROM to TO, and mapTo converts back.
 */
package cz.welnorex.ads.data.mapper;

public interface IMapper<FROM, TO> {
    FROM mapTo(TO to);
    TO mapFrom(FROM from);
}
