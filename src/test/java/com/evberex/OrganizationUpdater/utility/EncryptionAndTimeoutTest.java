/*
 * Checks how EncryptionUtility encodes an IP address and how HttpUtility reads its timeout
 * property.
 */
package com.evberex.OrganizationUpdater.utility;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.evberex.OrganizationUpdater.configuration.ProjectProperties;

import java.io.StringReader;
import java.util.PropertyResourceBundle;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class EncryptionAndTimeoutTest {

    @Test
    void ipAddressPartsAreMultipliedHexForIpv6AndABadAddressIsErr013() throws Exception {
        EncryptionUtility encryptionUtility = new EncryptionUtility();

        // Each octet is multiplied by five and preceded by three letters, in order: 10, 0, 2 and
        // 255 give 50, 0, 10 and 1275.
        assertThat(encryptionUtility.encryptIP("10.0.2.255")).matches("[A-Za-z]{3}50[A-Za-z]{3}0[A-Za-z]{3}10[A-Za-z]{3}1275");
        // IPv6 groups are read as hex first: fe80 is 65152, times five 325760; the empty group of
        // :: counts as 0, a gives 50, and the %eth0 zone adds nothing.
        assertThat(encryptionUtility.encryptIP("fe80::a%eth0")).matches("[A-Za-z]{3}325760[A-Za-z]{3}0[A-Za-z]{3}50");
        assertThatThrownBy(() -> encryptionUtility.encryptIP("10.0.x.1")).hasMessageStartingWith("Err013");
    }

    @Test
    void timeoutIsReadInMillisecondsSecondsOrMinutes() throws Exception {
        assertThat(timeout("1500")).isEqualTo(1500);
        assertThat(timeout("2s")).isEqualTo(2000);
        assertThat(timeout("3M")).isEqualTo(180000);
        // A value that cannot be read falls back to twenty minutes, 1,200,000 ms.
        assertThat(timeout("soon")).isEqualTo(20 * 60 * 1000);
    }

    /**
     * Only the properties are given and the other constructor arguments are null, which works only
     * while getTimeout reads nothing but the properties.
     */
    private static Integer timeout(String value) throws Exception {
        ProjectProperties projectProperties = mock(ProjectProperties.class);
        when(projectProperties.getProperties()).thenReturn(new PropertyResourceBundle(new StringReader("timeout=" + value)));
        return ReflectionTestUtils.invokeMethod(new HttpUtility(null, null, null, projectProperties), "getTimeout");
    }
}
